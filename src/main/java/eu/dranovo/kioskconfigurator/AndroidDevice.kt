/*
 * Holds one device's fields parsed from an adb listing, plus a state and two flags, and can be
 * passed between Android components as a Parcelable. Equality compares serial and state, while the
 * companion lookups match on serial alone. The parcel constructor reads fields in exactly the
 * order writeToParcel writes them.
 */
package eu.dranovo.kioskconfigurator

import android.os.Parcel
import android.os.Parcelable

class AndroidDevice : Parcelable
{
    var serial: String? = null
    var devpath: String? = null
    var product: String? = null
    var model: String? = null
    var device: String? = null
    var state: Int = 0
    var isNew: Boolean = false
    var isFastboot: Boolean = false

    override fun toString(): String
    {
        return "serial=" + serial + "|" +
                "devpath=" + devpath + "|" +
                "product=" + product + "|" +
                "model=" + model + "|" +
                "device=" + device
    }

    // Two devices are equal only when their serials match and their states match. A device with a
    // null serial never equals anything, because the else branch requires dev.serial to be
    // non-null and equal to null.
    override fun equals(other: Any?): Boolean
    {
        if (other == null)
            return false
        val dev = other as AndroidDevice
        if (this.serial != null)
        {
            return this.serial == dev.serial && this.state == dev.state
        } else
        {
            return dev.serial != null && dev.serial == this.serial && this.state == dev.state
        }
    }

    constructor()
    {

    }

    // The field order here must stay identical to the read order in the Parcel constructor; the
    // booleans travel as bytes 1 or 0.
    override fun writeToParcel(dest: Parcel, flags: Int)
    {
        dest.writeString(this.serial)
        dest.writeString(this.devpath)
        dest.writeString(this.product)
        dest.writeString(this.model)
        dest.writeString(this.device)
        dest.writeInt(this.state)
        dest.writeByte((if (this.isNew) 1 else 0).toByte())
        dest.writeByte((if (this.isFastboot) 1 else 0).toByte())
    }

    override fun describeContents(): Int
    {
        return 0
    }

    // Reads fields back in the order writeToParcel wrote them; any nonzero byte becomes true.
    protected constructor(`in`: Parcel)
    {
        this.serial = `in`.readString()
        this.devpath = `in`.readString()
        this.product = `in`.readString()
        this.model = `in`.readString()
        this.device = `in`.readString()
        this.state = `in`.readInt()
        this.isNew = `in`.readByte().toInt() != 0
        this.isFastboot = `in`.readByte().toInt() != 0
    }

    companion object
    {
        // Matches on serial only and ignores state, unlike equals. A null list gives false, and
        // entries with a null serial never match.
        fun listContainsDevice(theList: List<AndroidDevice>?, theDevice: AndroidDevice): Boolean
        {
            if (theList != null)
            {
                for (dv in theList)
                {
                    if (dv.serial != null && dv.serial == theDevice.serial)
                        return true
                }
            }
            return false
        }

        // Uses the same serial-only match and returns the first matching index. It returns -1 for
        // a null list, a null device, or no match.
        fun findDeviceIdx(theList: List<AndroidDevice>?, theDevice: AndroidDevice?): Int
        {
            if (theList != null && theDevice != null)
            {
                var idx = 0
                while (idx < theList.size)
                {
                    val dv = theList[idx]
                    if (dv.serial != null && dv.serial == theDevice.serial)
                        return idx
                    idx++
                }
            }
            return -1
        }

        // @JvmField exposes CREATOR as a static field, which is where the Android Parcelable
        // mechanism looks for it.
        @JvmField
        val CREATOR: Parcelable.Creator<AndroidDevice> = object : Parcelable.Creator<AndroidDevice>
        {
            override fun createFromParcel(`in`: Parcel): AndroidDevice
            {
                return AndroidDevice(`in`)
            }

            override fun newArray(size: Int): Array<AndroidDevice?>
            {
                // A negative size becomes 0, so the result is an empty array rather than an
                // exception.
                return arrayOfNulls(size.coerceAtLeast(0))
            }
        }
    }
}
