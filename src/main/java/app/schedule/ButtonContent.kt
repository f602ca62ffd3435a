package app.schedule

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import jp.renronex.larappneo.R

/**
 * ボタンコンテンツ関連
 */
object ButtonContent {
    /**
     * すべて表示のラベル
     */
    val showAllLabel: @Composable (RowScope.() -> Unit) = {
        Text("すべて表示 >", color = Color.Black)
    }

    /**
     * TV番組表のラベル
     */
    val tvGuideLabel: @Composable (RowScope.() -> Unit) = {
        Text("TV番組表")
    }

    /**
     * dアニメストアの番組表のラベル
     */
    val dAnimeGuideLabel: @Composable (RowScope.() -> Unit) = {
        Text("dアニメストア番組表")
    }

    /**
     * MY番組表のラベル
     */
    val myGuideLabel: @Composable (RowScope.() -> Unit) = {
        // ラベルとアイコン
        Image(
            painter = painterResource(id = R.drawable.calendar2),
            contentDescription = null,
            modifier = Modifier.padding(end = 10.dp).size(30.dp)
        )
        Text("MY番組表")
    }
}
