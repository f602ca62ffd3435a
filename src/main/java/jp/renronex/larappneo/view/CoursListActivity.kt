/*
 * Lists every cour supplied by CoursesPresenter, one row per cour with its name and start month,
 * and opens AnimeListActivity for the tapped cour. onCreate sets up the toolbar and an empty list
 * and then asks the presenter to load. The presenter answers through showCours, which installs an
 * adapter over the list it was given.
 */
package jp.renronex.larappneo.view

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import jp.renronex.larappneo.R
import jp.renronex.larappneo.data.LarCours
import app.anime2.CoursesPresenter
import app.schedule.CoursListView

/**
 * Every cour with its start month. A tap opens the cour's anime list.
 */
class CoursListActivity : AppCompatActivity(), CoursListView {

    /**
     * Both are assigned in onCreate, and recyclerView before loadCourses, so showCours works even
     * if the presenter answers during that call.
     */
    private lateinit var presenter: CoursesPresenter
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cours_list)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "クール一覧"
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)

        recyclerView = findViewById(R.id.cours_list)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)

        // The argument order is view first, then context, which is the reverse of AnimePresenter's
        // constructor.
        presenter = CoursesPresenter(this, applicationContext)
        presenter.loadCourses()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow enabled above closes this screen.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    override fun showCours(cours: List<LarCours>) {
        // Every call installs a fresh adapter, replacing whatever list was shown before.
        recyclerView.adapter = CoursAdapter(cours)
    }

    inner class CoursAdapter(private val cours: List<LarCours>) : RecyclerView.Adapter<CoursViewHolder>() {

        override fun onBindViewHolder(holder: CoursViewHolder, position: Int) {
            val item = cours[position]
            holder.nameView.text = item.name
            // televisionTime is epoch milliseconds; the year is shown because the list spans
            // several years.
            holder.timeView.text = SimpleDateFormat("yyyy年MM月", Locale.JAPAN).format(Date(item.televisionTime))
            holder.itemView.setOnClickListener {
                // AnimeListActivity reads both extras as Strings.
                val intent = Intent(this@CoursListActivity, AnimeListActivity::class.java)
                // The Long id is converted to a String here.
                intent.putExtra("id", item.id.toString())
                intent.putExtra("name", item.name)
                startActivity(intent)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CoursViewHolder {
            // Inflates against the parent for its layout params but leaves attaching to the
            // RecyclerView.
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.cours_list_item_layout, parent, false)
            return CoursViewHolder(v)
        }

        override fun getItemCount(): Int = cours.size
    }

    inner class CoursViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameView: TextView = view.findViewById(R.id.cours_name_text)
        val timeView: TextView = view.findViewById(R.id.cours_time_text)
    }
}
