/*
 * Holds a package name with a set of string keys and can be passed through a Parcel. The keys live
 * in a HashSet, so duplicates collapse and order is not kept; getNumber and isEmpty report on that
 * set. writeToParcel writes the name and then the keys as a list. The Parcel constructor, reached
 * through CREATOR, reads them back in that same order.
 */
package com.welrovan.smart.android.utils

import android.os.Parcel
import android.os.Parcelable

class NotificationData : Parcelable {
    @JvmField
    val packageName: String
    @JvmField
    val keys: MutableSet<String>

    @JvmOverloads
    constructor(packageName: String, keys: MutableSet<String>? = null) {
        this.packageName = packageName
        this.keys = keys ?: HashSet<String>()
    }

    constructor(packageName: String, key: String) {
        this.packageName = packageName
        this.keys = HashSet<String>()
        keys.add(key)
    }

    protected constructor(parcel: Parcel) {
        // A null name is read back as an empty string, and a missing list as an empty set.
        packageName = parcel.readString() ?: ""
        val stringList = parcel.createStringArrayList()
        if (stringList == null) {
            keys = HashSet()
        } else {
            keys = HashSet(stringList)
        }
    }

    fun addKey(key: String) {
        keys.add(key)
    }

    fun addKeys(toAdd: Set<String>) {
        keys.addAll(toAdd)
    }

    fun removeKeys(toRemove: Set<String>) {
        keys.removeAll(toRemove)
    }

    fun clearKeys() {
        keys.clear()
    }

    fun isEmpty(): Boolean {
        return keys.isEmpty()
    }

    fun getNumber(): Int {
        return keys.size
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(packageName)
        // The keys are copied to a list because Parcel writes string lists, not sets. This must
        // stay in step with the read order in the Parcel constructor.
        dest.writeStringList(ArrayList(keys))
    }

    val isError: Boolean
        // True when a key contains "234" or "237" and it is the only key
        get() {
            // For example, keys {"a234"} give true, while {"a234", "b"} give false because the set
            // holds more than one key.
            if (isEmpty()) {
                return false
            }
            for (key in keys) {
                if (key.contains("234") || key.contains("237")) {
                    return keys.size - 1 <= 0
                }
            }
            return false
        }

    fun printNotification() {
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NotificationData> =
            object : Parcelable.Creator<NotificationData> {
                override fun createFromParcel(`in`: Parcel): NotificationData {
                    return NotificationData(`in`)
                }

                override fun newArray(size: Int): Array<NotificationData?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
