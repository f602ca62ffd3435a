/*
 * One callback that receives the full list of LarCours at once.
 */
package app.schedule;

import java.util.List;

import jp.renronex.larappneo.data.LarCours;

/**
 * View of CoursesPresenter: every cour.
 */
public interface CoursListView {
    void showCours(List<LarCours> cours);
}
