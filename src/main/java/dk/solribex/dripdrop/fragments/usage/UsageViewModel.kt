/*
 * Keeps two observable lists of HistoryEntity, one for active umbrellas and one for history, in
 * step with change callbacks from UsageController. Each callback carries a DocumentChange type:
 * ADDED appends and re-sorts newest pickup first, MODIFIED merges into the entry with the same id,
 * and REMOVED drops that entry, after which the same list is re-posted. Both LiveData start with a
 * null value, so resetLists must run before changes arrive, or every safe-call edit is skipped.
 * Reading activeUmbrellas or historyUmbrellas starts another fetch on each access.
 */
package dk.solribex.dripdrop.fragments.usage

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

import com.google.firebase.firestore.DocumentChange

import dk.solribex.dripdrop.models.HistoryEntity

import java.util.Comparator

import timber.log.Timber

class UsageViewModel : ViewModel() {

    /**
     * Set on the first callback of any kind, even one without an entity, and cleared only by
     * resetLists.
     */
    var didLoadActiveUmbrellas = false
    var didLoadHistoryUmbrellas = false

    val activeUmbrellas: MutableLiveData<MutableList<HistoryEntity>>
        get() {
            loadActiveUmbrellas()
            return activeUmbrellasList
        }

    var activeUmbrellasList: MutableLiveData<MutableList<HistoryEntity>> = MutableLiveData()


    fun loadActiveUmbrellas() {

        // The third callback argument is ignored, so only the entity and the change type shape the
        // list.
        UsageController.instance.fetchActiveUmbrellas { historyEntity, type, _ ->
            didLoadActiveUmbrellas = true
            if (historyEntity != null) {
                when (type) {
                    DocumentChange.Type.ADDED -> {
                        activeUmbrellasList.value?.add(historyEntity)
                        // Sorting after each add keeps the order; for example, pickup times 10,
                        // none and 30 end up as 30, 10, none.
                        sortList(activeUmbrellasList.value)
                        activeUmbrellasList.postValue(activeUmbrellasList.value)
                    }
                    DocumentChange.Type.MODIFIED -> {
                        //If available history, update it in the current list
                        updateHistory(historyEntity, activeUmbrellasList.value)
                        // No re-sort follows the in-place update, so an entry whose pickup time
                        // changes keeps its old position.
                        activeUmbrellasList.postValue(activeUmbrellasList.value)
                    }
                    DocumentChange.Type.REMOVED -> {
                        deleteHistory(historyEntity, activeUmbrellasList.value)
                        activeUmbrellasList.postValue(activeUmbrellasList.value)
                    }
                    // A null change type leaves the list as it is and posts nothing.
                    null -> {}
                }
            } else {
                // With no entity, the current list is still re-posted, so observers hear back even
                // when nothing changed.
                activeUmbrellasList.postValue(activeUmbrellasList.value)
            }
        }
    }


    val historyUmbrellas: MutableLiveData<MutableList<HistoryEntity>>
        get() {
            loadHistoryUmbrellas()
            return historyUmbrellasList
        }

    var historyUmbrellasList: MutableLiveData<MutableList<HistoryEntity>> = MutableLiveData()

    fun loadHistoryUmbrellas() {
        UsageController.instance.fetchHistory { historyEntity, type, _ ->
            didLoadHistoryUmbrellas = true
            Timber.i("Test historyentity: $historyEntity")
            Timber.i("Test historyentity type: $type")

            if (historyEntity != null) {

                when (type) {
                    DocumentChange.Type.ADDED -> {

                        historyUmbrellasList.value?.add(historyEntity)
                        sortList(historyUmbrellasList.value)
                        historyUmbrellasList.postValue(historyUmbrellasList.value)
                    }
                    DocumentChange.Type.MODIFIED -> {

                        // A modification for an id that is not yet in the list adds it first, so a
                        // history entry first seen as modified still appears.
                        if (!containsEntity(historyEntity, historyUmbrellasList.value)) {
                            historyUmbrellasList.value?.add(historyEntity)
                            sortList(historyUmbrellasList.value)
                        }
                        //If available history, update it in the current list
                        updateHistory(historyEntity, historyUmbrellasList.value)
                        historyUmbrellasList.postValue(historyUmbrellasList.value)
                    }
                    DocumentChange.Type.REMOVED -> {

                        deleteHistory(historyEntity, historyUmbrellasList.value)
                        historyUmbrellasList.postValue(historyUmbrellasList.value)
                    }
                    null -> {}
                }
            } else {
                historyUmbrellasList.postValue(historyUmbrellasList.value)
            }
        }
    }


    // Newest pickup time first; entries without a pickup time follow, in their relative order
    private fun sortList(elements: MutableList<HistoryEntity>?) {

        // compareValues puts a missing time below any time, so it sorts after all dated entries.
        elements?.sortWith(Comparator { e1, e2 ->
            compareValues(e2.pickup?.time, e1.pickup?.time)
        })

    }


    /**
     * Removes only the first entry with a matching id, and a null list or an unknown id changes
     * nothing.
     */
    private fun deleteHistory(historyEntity: HistoryEntity, list: MutableList<HistoryEntity>?) {

        list?.let {
            for (entity in it) {
                if (entity.id == historyEntity.id) {
                    it.remove(entity)
                    // Returning right after remove ends the loop before the iterator sees the
                    // changed list.
                    return
                }
            }
        }
    }

    /**
     * Hands the new data to the first entry with the same id through updateSelf rather than
     * replacing the object, and an id not in the list changes nothing.
     */
    private fun updateHistory(historyEntity: HistoryEntity, list: MutableList<HistoryEntity>?) {
        list?.let {
            for (entity in it) {
                if (entity.id == historyEntity.id) {
                    Timber.i("Found")
                    entity.updateSelf(historyEntity)
                    return
                }
            }
        }
    }

    /**
     * Reports whether an entry with the same id is in the list; false for a null list.
     */
    private fun containsEntity(historyEntity: HistoryEntity, list: MutableList<HistoryEntity>?): Boolean {
        list?.let {
            for (entity in it) {
                if (entity.id == historyEntity.id) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Installs empty lists, which the change handlers need because they edit value in place, and
     * clears both loaded flags; setValue here has to run on the main thread.
     */
    fun resetLists() {
        activeUmbrellasList.value = ArrayList()
        historyUmbrellasList.value = ArrayList()
        didLoadHistoryUmbrellas = false
        didLoadActiveUmbrellas = false
    }
}
