/*
 * Holds the course list for observers: setCourses replaces the whole list in a private
 * MutableLiveData, which is exposed read-only as courses and starts empty, not null.
 */
package app.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import jp.renronex.larappneo.data.Cour

/**
 * クール一覧のViewModel
 */
class CourseListViewModel : ViewModel() {
    // クール一覧を保持するLiveData
    private var _courses = MutableLiveData<List<Cour>>(emptyList())

    /**
     * クールのリスト
     */
    val courses: LiveData<List<Cour>> = _courses

    /**
     * ViewModelにクール一覧を設定
     * @param items クール一覧
     */
    fun setCourses(items: List<Cour>) {
        // LiveData requires this setter to be called on the main thread.
        _courses.value = items
    }
}
