/*
 * Loads every course from the local database on a background thread and passes the list to
 * view.showCours on the main thread. Each loadCourses call creates a loader with its own
 * single-thread executor, which is shut down after its one task. The loader reaches the presenter
 * only through a weak reference, so a collected presenter produces an empty list and gets no view
 * call.
 */
package app.anime2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.anime.LarDbHelper;

import app.schedule.CoursListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.renronex.larappneo.data.LarCours;

public class CoursesPresenter {
    private final CoursListView view;
    private final LarDbHelper dbHelper;
    private final Context context;

    public CoursesPresenter(CoursListView view, Context context) {
        this.view = view;
        this.context = context;
        dbHelper = new LarDbHelper(context);
    }

    public void loadCourses() {
        // A new loader per call, so repeated calls run independently and each posts its own
        // result.
        CoursesLoader loader = new CoursesLoader(this);
        loader.load();
    }

    /**
     * Static, so the pending task keeps the presenter reachable only weakly.
     */
    private static class CoursesLoader {
        private final WeakReference<CoursesPresenter> presenterRef;

        private CoursesLoader(CoursesPresenter presenter) {
            presenterRef = new WeakReference<>(presenter);
        }

        public void load() {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new CoursesLoadTask());
            executor.shutdown();
        }

        private class CoursesLoadTask implements Runnable {
            Handler handler;
            List<LarCours> courses;

            private CoursesLoadTask() {
                // The handler is bound to the main looper so that showCours runs on the UI thread,
                // where Android requires view changes to happen.
                handler = new Handler(Looper.getMainLooper());
            }

            @Override
            public void run() {
                courses = loadCourses();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver();

                    }
                });

            }

            private void deliver() {
                deliver(courses);
            }

            /**
             * Returns an empty list instead of null when the presenter has been collected.
             */
            protected List<LarCours> loadCourses() {
                CoursesPresenter presenter = presenterRef.get();
                if (presenter != null) {
                    return presenter.dbHelper.getAllCours();
                } else {
                    return new ArrayList<>();
                }
            }

            protected void deliver(List<LarCours> result) {
                // Checked again at delivery, since collection can happen after the query.
                CoursesPresenter presenter = presenterRef.get();
                if (presenter != null) {
                    presenter.view.showCours(result);
                }
            }
        }
    }
}
