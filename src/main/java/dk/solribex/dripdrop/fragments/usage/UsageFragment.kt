/*
 * Shows two lists of HistoryEntity records from an activity-scoped UsageViewModel in one
 * RecyclerView, switched by a two-tab TabLayout. Selecting a tab sets the shared active flag and
 * observes the matching LiveData. Both observers write into the same HistoryAdapter, and the flag
 * decides which one may. Each delivered list also sets the empty-state text and the progress bar,
 * and through checkForUserTransactionError it decides whether the card-update button is shown,
 * with a ChangeBounds animation. On the first load, an empty active list switches to the second
 * tab once, guarded by didStart.
 */
package dk.solribex.dripdrop.fragments.usage

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v7.widget.LinearLayoutManager
import android.transition.ChangeBounds
import android.transition.Scene
import android.transition.Transition
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import dk.solribex.dripdrop.R
import dk.solribex.dripdrop.activities.MainActivity
import dk.solribex.dripdrop.adapters.HistoryAdapter
import dk.solribex.dripdrop.fragments.BaseFragment
import dk.solribex.dripdrop.fragments.profile.moremenu.CreditCardFragment
import dk.solribex.dripdrop.models.HistoryEntity
import dk.solribex.dripdrop.utility.DropUtils
import dk.solribex.dripdrop.utility.Globals
import kotlinx.android.synthetic.main.fragment_usage.view.*

import timber.log.Timber

class UsageFragment : BaseFragment() {
    private val onItemClick = { historyEntity: HistoryEntity,
                                position: Int ->
    }
    private var viewModel: UsageViewModel? = null
    /**
     * Built before the fragment is attached, when context is still null; onCreate replaces this
     * instance, and onViewCreated binds only the one made there.
     */
    var adapter: HistoryAdapter = HistoryAdapter.newInstance(context, ArrayList(), onItemClick)
    /**
     * True while the first tab is showing. Both observers stay attached and write into the same
     * adapter, so each checks this flag before touching the list or the views.
     */
    private var active = true
    var activeTab: TabLayout.Tab? = null
    /**
     * Set once the first active list has been seen non-empty, or once the automatic switch to the
     * history tab has run, so that switch happens at most once per fragment instance.
     */
    private var didStart = false
    /**
     * Guards showUpdateCardView and hideCardView; it is set when a ChangeBounds transition starts
     * and cleared by that transition's end or cancel callback.
     */
    var isAnimating = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so the lists and load flags outlive this fragment and its views;
        // resetLists runs before the first observer attaches.
        viewModel = ViewModelProviders.of(requireActivity()).get(UsageViewModel::class.java)
        adapter = HistoryAdapter.newInstance(context, ArrayList(), onItemClick)
        viewModel?.resetLists()
        // Observing starts before any view exists. With the fragment as owner, LiveData delivers
        // only once the fragment is started, after onViewCreated, so requireView in the callbacks
        // finds the view.
        fetchActiveUmbrellas()
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_usage, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().rv_usage_list.layoutManager = LinearLayoutManager(context)
        requireView().rv_usage_list.adapter = adapter
        // The cast requires the host activity to be MainActivity; any other host throws
        // ClassCastException here.
        requireView().tv_usage_title.typeface = DropUtils().setTypeface(true, context as MainActivity)
        requireView().tabbar.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Hidden on every tab change; the newly observed list shows it again if that list
                // is empty or null.
                requireView().tv_loading_progress.visibility = View.GONE
                // The first tab is told apart from the other by identity with activeTab, so
                // activeTab must be set before any selection can matter.
                active = (tab == activeTab)
                if (tab == activeTab) {
                    fetchActiveUmbrellas()
                } else {
                    fetchHistoryUmbrellas()
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }
        })
        // Selecting tab 0 here runs onTabSelected and fetches the active list. The first tab may
        // already be selected, in which case the listener might not fire; onCreate has already
        // started that fetch anyway. A view rebuilt after the history tab was shown starts on the
        // first tab again, so the active list is observed and shown anew.
        activeTab = requireView().tabbar.getTabAt(0)
        if (!active) {
            active = true
            fetchActiveUmbrellas()
        }
        activeTab?.select()
        requireView().btn_update_card.setOnClickListener {
            navigateToFragment(CreditCardFragment(),true, true)
        }
    }

    private fun fetchHistoryUmbrellas() {
        // Called on each switch to this tab, so each call attaches a further observer object that
        // lives until onDestroy; the active flag, not removal, decides which of them act.
        viewModel?.historyUmbrellasList?.observe(this, object : Observer<MutableList<HistoryEntity>> {
            override fun onChanged(list: MutableList<HistoryEntity>?) {
                Timber.i("Test historyentity type: $list")
                // Acts only while the second tab is selected; otherwise a late history update
                // would overwrite the active list in the shared adapter.
                if (!active) {
                    if (list != null) {
                        Timber.i("Test historyentity adapter:")
                        adapter.historyEntities = list
                        adapter.notifyDataSetChanged()
                        checkForUserTransactionError(list)
                        // An empty list is told apart by the view model's load flag. For example,
                        // size 0 with didLoadHistoryUmbrellas true shows the NO_HISTORY text and
                        // hides the spinner, while false keeps the spinner up as still loading.
                        // The !! throws if the flag or the view model is null.
                        if (list.size == 0) {
                            if (viewModel?.didLoadHistoryUmbrellas!!) {
                                requireView().tv_loading_progress.visibility = View.VISIBLE
                                requireView().tv_loading_progress?.text = getString(R.string.NO_HISTORY)
                                requireView().pb_loading_usage.visibility = View.GONE
                            } else {
                                requireView().pb_loading_usage.visibility = View.VISIBLE
                            }
                        } else {
                            requireView().tv_loading_progress.visibility = View.GONE
                            requireView().pb_loading_usage.visibility = View.GONE
                        }
                    } else {
                        // A null list is treated as loaded and empty, without checking the load
                        // flag.
                        requireView().tv_loading_progress.visibility = View.VISIBLE
                        requireView().pb_loading_usage.visibility = View.GONE
                        requireView().tv_loading_progress?.text = getString(R.string.NO_HISTORY)

                    }
                }
            }
        })
        // The value read is not kept; any effect of this line comes from the property's getter in
        // UsageViewModel.
        viewModel?.historyUmbrellas
    }

    private fun fetchActiveUmbrellas() {
        viewModel?.activeUmbrellasList?.observe(this, object : Observer<MutableList<HistoryEntity>> {
            override fun onChanged(list: MutableList<HistoryEntity>?) {
                // Mirror of the history observer, gated the other way so it only acts while the
                // first tab is selected.
                if (active) {
                    if (list != null) {
                        adapter.historyEntities = list
                        adapter.notifyDataSetChanged()
                        checkForUserTransactionError(list)
                        if (list.size == 0) {
                            if (viewModel?.didLoadActiveUmbrellas!!) {
                                requireView().tv_loading_progress.visibility = View.VISIBLE
                                requireView().tv_loading_progress?.text = getString(R.string.NO_ACTIVE_HISTORY)
                                requireView().pb_loading_usage.visibility = View.GONE
                                // Nothing active on the first load: switch to the history tab once
                                if (!didStart) {
                                    didStart = true
                                    // Selecting tab 1 runs onTabSelected with a tab other than
                                    // activeTab, so active becomes false and the history list is
                                    // observed and shown.
                                    requireView().tabbar.getTabAt(1)?.select()
                                }
                            } else {
                                requireView().pb_loading_usage.visibility = View.VISIBLE
                            }
                        } else {
                            // A non-empty first result also counts as started, so an active list
                            // that later becomes empty shows NO_ACTIVE_HISTORY instead of jumping
                            // to history.
                            didStart = true
                            requireView().tv_loading_progress.visibility = View.GONE
                            requireView().pb_loading_usage.visibility = View.GONE
                        }
                    } else {
                        requireView().tv_loading_progress.visibility = View.VISIBLE
                        requireView().pb_loading_usage.visibility = View.GONE
                        requireView().tv_loading_progress?.text = getString(R.string.NO_ACTIVE_HISTORY)

                    }
                }
            }
        })
        viewModel?.activeUmbrellas
    }

    /**
     * Scans the delivered list for any entry whose transaction status equals
     * Globals.USER_TRANSACTION_ERROR. One such entry is enough to show the card-update button, and
     * an empty list hides it.
     */
    private fun checkForUserTransactionError(historyEntities: List<HistoryEntity>) {
        var hasError = false
        historyEntities.forEach {
            // A missing transaction, a missing key or a non-string value all yield null through
            // the safe call and the as? cast, and that entry is skipped.
            val transactionStatus = it.transaction?.get(Globals.HISTORY_STATUS) as? String
            // contentEquals compares the characters exactly, so a status differing in case or
            // spacing does not match.
            if (transactionStatus != null &&
                    transactionStatus.contentEquals(Globals.USER_TRANSACTION_ERROR)) {
                // This can run once per matching entry; while a transition runs, repeated calls
                // only set the button again. The final call below decides the outcome.
                showUpdateCardView()
                hasError = true
            }
        }

        // If a transition is still running, the button changes without a new animation.
        if (hasError) showUpdateCardView() else hideCardView()
    }

    fun showUpdateCardView() {
        // Only one show or hide transition runs at a time; a call made meanwhile sets the button
        // without animating. The flag is cleared when the transition ends or is cancelled.
        if (!isAnimating) {
            isAnimating = true
            val changeBounds = ChangeBounds()
            changeBounds.addListener(object : Transition.TransitionListener {
                override fun onTransitionEnd(transition: Transition) {
                    isAnimating = false
                }
                override fun onTransitionResume(transition: Transition) {}
                override fun onTransitionPause(transition: Transition) {}
                override fun onTransitionCancel(transition: Transition) {
                    isAnimating = false
                }
                override fun onTransitionStart(transition: Transition) {}
            })
            val scene = Scene(requireView().frameLayout)
            // The empty scene over frameLayout makes ChangeBounds animate the layout change caused
            // by the visibility update below.
            TransitionManager.go(scene, changeBounds)
        }
        // Visibility is set whether or not a new transition started, so the button always ends in
        // the requested state.
        requireView().btn_update_card.visibility = View.VISIBLE
    }

    /**
     * Same guard and transition as showUpdateCardView, but it ends with the button gone, so the
     * space it took is animated away.
     */
    fun hideCardView() {
        if (!isAnimating) {
            isAnimating = true
            val changeBounds = ChangeBounds()
            changeBounds.addListener(object : Transition.TransitionListener {
                override fun onTransitionEnd(transition: Transition) {
                    isAnimating = false
                }
                override fun onTransitionResume(transition: Transition) {}
                override fun onTransitionPause(transition: Transition) {}
                override fun onTransitionCancel(transition: Transition) {
                    isAnimating = false
                }
                override fun onTransitionStart(transition: Transition) {}
            })
            val scene = Scene(requireView().frameLayout)
            TransitionManager.go(scene, changeBounds)
        }
        requireView().btn_update_card.visibility = View.GONE
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs when the fragment itself is destroyed, not just its view, so the listener on the
        // shared UsageController instance stays set across view rebuilds.
        UsageController.instance.removeListener()
    }
}
