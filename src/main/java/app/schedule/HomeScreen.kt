/*
 * Draws the home screen: a two-by-two grid of course cards built from the view model's observed
 * list, then a row of buttons that each start another activity, and an ad banner at the bottom.
 * ScheduleScreen reads the list, passes its first four entries to two CourRow calls, and each
 * CourCard works out its label, season icon, month text and current-season marker from the
 * course's televisionTime. A missing entry arrives as null and is drawn as a dash-labelled card
 * that ignores taps. Every navigation builds an Intent with the composition's context and calls
 * startActivity on it directly.
 */
package app.schedule

import android.content.Context
import android.content.Intent

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import jp.renronex.larappneo.R
import jp.renronex.larappneo.data.Cour
import jp.renronex.larappneo.view.AnimeListActivity
import jp.renronex.larappneo.view.AnimeScheduleActivity
import jp.renronex.larappneo.view.CoursListActivity
import jp.renronex.larappneo.view.StaticAnimeScheduleActivity

import app.viewmodel.CourseListViewModel

@Composable
fun AdBanner() {
  // Previews and inspection tools get a red labelled box about as tall as a banner, so the ad view
  // is never created there.
  if (LocalInspectionMode.current) {
    Text(
      text = "AdMob Here",
      modifier = Modifier
        .fillMaxWidth()
        .height(50.dp)
        .background(Color.Red)
        .padding(horizontal = 2.dp, vertical = 6.dp),
      textAlign = TextAlign.Center,
      color = Color.White
    )
  } else {
    // AndroidView calls the factory once, when the view first enters the composition, so the ad
    // request goes out then and not on each recomposition.
    AndroidView(
      modifier = Modifier.fillMaxWidth(),
      factory = AdBannerFactory
    )
  }
}

@Composable
fun seasonIcon(date: Date): Int {
  // The two-digit month is formatted and then parsed, so January gives 1. Only the first month of
  // each quarter has a season icon, so a date in May falls through to the generic calendar icon.
  val month = SimpleDateFormat("MM", Locale.JAPAN).format(date).toInt()
  return when (month) {
    1 -> R.drawable.winter
    4 -> R.drawable.spring
    7 -> R.drawable.summer
    10 -> R.drawable.autumn
    else -> R.drawable.calendar
  }
}

@Composable
fun isCurrentCour(date: Date): Boolean {
  // The current time is read on every call, so the same course can change from current to past
  // across recompositions.
  val now = Date()
  // The window's end is the start date plus three calendar months. For example, a start of January
  // 1 gives an end of April 1.
  val threeMonthsLater = Calendar.getInstance().apply {
    time = date
    add(Calendar.MONTH, 3)
  }.time
  // Both ends of the window count. With a start of January 1, a current time of February 10 gives
  // true, April 1 still gives true, and April 2 gives false.
  return date.time <= now.time && now.time <= threeMonthsLater.time
}

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun CourCard(cour: Cour?) {
  val context: Context = LocalContext.current
  // For a null course, every derived value falls back: the name and date become "-", the marker is
  // hidden, the calendar icon is used, and a tap does nothing.
  val courName = cour?.name ?: "-"
  val isThisCour = cour?.let {
    // televisionTime is passed to Date as milliseconds since the epoch. Both the window check and
    // the formatting use the default time zone.
    Date(it.televisionTime).run { isCurrentCour(this) }
  } ?: false

  val icon =
    cour?.let {
      Date(it.televisionTime).run { seasonIcon(this) }
    } ?: R.drawable.calendar
  val date = cour?.let {
    Date(it.televisionTime).run {
      // The pattern adds the month character after the zero-padded month, so an April date shows
      // as "04月".
      SimpleDateFormat("MM月", Locale.JAPAN).format(this)
    }
  } ?: "-"
  Card(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(20.dp),
    elevation = 4.dp,
    onClick = {
      if (cour != null) {
        // AnimeListActivity receives the course id converted to a string under "id" and the name
        // under "name".
        Intent(
          context,
          AnimeListActivity::class.java
        ).apply {
          putExtra("id", cour.id.toString())
          putExtra("name", cour.name)
        }
          .also {
            context.startActivity(it)
          }
      }
    }
  ) {
    Column(
      modifier = Modifier
        .padding(10.dp)
        .fillMaxWidth(),
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
      ) {
        // With the marker shown, it and the date each take half the row. Without it, the weighted
        // date text fills the whole row and stays right-aligned.
        if (isThisCour) {
          Text(
            text = "今期",
            modifier = Modifier
              .weight(0.5f)
              .padding(start = 10.dp),
            textAlign = TextAlign.Start,
            color = Color.Red,
          )
        }
        Text(
          text = date.toString(),
          textAlign = TextAlign.End,
          fontSize = 12.sp,
          modifier = Modifier
            .weight(0.5f)
            .padding(end = 10.dp)
        )
      }
      Image(
        modifier = Modifier
          .padding(5.dp)
          .size(50.dp),
        painter = painterResource(id = icon),
        contentDescription = null,
      )
      Text(
        text = courName,
        textAlign = TextAlign.Center,
      )
    }
  }
}

@Composable
fun CourRow(left: Cour?, right: Cour?) {
  Row(
    modifier = Modifier.fillMaxWidth(),
    verticalAlignment = Alignment.Top,
    horizontalArrangement = Arrangement.Center,
  ) {
    // The two equal weights give each card exactly half the width whatever its content, and a null
    // side still takes its half as a dash card.
    Box(
      modifier = Modifier
        .padding(5.dp)
        .weight(0.5f),
      contentAlignment = Alignment.TopStart
    ) {
      CourCard(cour = left)
    }
    Box(
      modifier = Modifier
        .padding(5.dp)
        .weight(0.5f),
      contentAlignment = Alignment.TopStart
    ) {
      CourCard(cour = right)
    }
  }
}

@Composable
fun ScheduleScreen(mainViewModel: CourseListViewModel) {
  val context: Context = LocalContext.current
  // Until the LiveData emits, the state holds the empty list, so the first frames show four dash
  // cards.
  val cours by mainViewModel.courses.observeAsState(emptyList())
  // getOrNull turns missing indexes into null, so a list shorter than four does not throw. Entries
  // after the fourth appear only through the show-all button.
  val course0 = cours.getOrNull(0)
  val course1 = cours.getOrNull(1)
  val course2 = cours.getOrNull(2)
  val course3 = cours.getOrNull(3)
  Column(
    modifier = Modifier
      .background(color = Color.White)
      .fillMaxWidth()
      .verticalScroll(rememberScrollState()),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    CourRow(left = course0, right = course1)
    CourRow(left = course2, right = course3)
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.End,
      verticalAlignment = Alignment.CenterVertically
    ) {
      TextButton(
        modifier = Modifier.padding(horizontal = 0.dp, vertical = 0.dp),
        onClick = {
          Intent(
            context,
            CoursListActivity::class.java
          ).also {
            // CoursListActivity is started with no extras.
            context.startActivity(it)
          }
        },
        content = ButtonContent.showAllLabel
      )
    }
    Row(
      modifier = Modifier,
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top
    ) {
      // Both guide buttons start StaticAnimeScheduleActivity and differ only in the "type" extra,
      // "TV" here and "D" in the next button.
      OutlinedButton(
        modifier = Modifier
          .weight(0.5f)
          .padding(5.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.Black),
        elevation = ButtonDefaults.elevation(defaultElevation = 4.dp),
        shape = RoundedCornerShape(50),
        onClick = {
          Intent(
            context,
            StaticAnimeScheduleActivity::class.java
          ).apply {
            putExtra("type", "TV")
          }.also {
            context.startActivity(it)
          }
        },
        content = ButtonContent.tvGuideLabel
      )
      OutlinedButton(
        modifier = Modifier
          .weight(0.5f)
          .padding(5.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.Black),
        elevation = ButtonDefaults.elevation(defaultElevation = 4.dp),
        shape = RoundedCornerShape(50),
        onClick = {
          Intent(
            context,
            StaticAnimeScheduleActivity::class.java
          ).apply {
            putExtra("type", "D")
          }.also {
            context.startActivity(it)
          }
        },
        content = ButtonContent.dAnimeGuideLabel
      )
    }
    // This full-width button opens AnimeScheduleActivity with no extras.
    Button(
      shape = RoundedCornerShape(50),
      colors = ButtonDefaults.buttonColors(
        contentColor = Color.White,
        backgroundColor = Color(0xFF33B5E5)
      ),
      modifier = Modifier
        .padding(5.dp)
        .fillMaxWidth(),
      onClick = {
        Intent(
          context,
          AnimeScheduleActivity::class.java
        ).also {
          context.startActivity(it)
        }
      },
      content = ButtonContent.myGuideLabel
    )
    // The fixed gap keeps the ad banner apart from the last button as the column scrolls.
    Spacer(Modifier.height(10.dp))
    AdBanner()
  }
}
