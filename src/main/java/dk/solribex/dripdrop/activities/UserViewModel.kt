package dk.solribex.dripdrop.activities

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

import dk.solribex.dripdrop.models.UmbrellaUserReference
import dk.solribex.dripdrop.models.User

class UserViewModel:ViewModel(){

    var user : MutableLiveData<User> = MutableLiveData()

    /**
     * Each call (re)starts following the user's document and returns the same shared LiveData,
     * which keeps the document's current state, so earlier observers also get every change.
     */
    fun getUser(uid: String): MutableLiveData<User>{
       loadUser(uid)
       return user
    }

    fun loadUser(uid: String){

        // When the callback gets null, nothing is posted, so observers keep the last loaded user.
        UserController.instance.getUser(uid) { user: User? ->
            user?.let {
                // Uses setValue, so the callback has to run on the main thread.
                this.user.value = it
            }
        }
    }

    /**
     * Builds a new list from the inventory values each call, and is empty until a user is loaded
     * or when the user has no inventory.
     */
    fun getUmbrellas() : ArrayList<UmbrellaUserReference>{
        val list = ArrayList<UmbrellaUserReference>()
        user.value?.inventory?.let {
            for (entry in it) {
                list.add(entry.value)
            }
        }
        return list
    }
}
