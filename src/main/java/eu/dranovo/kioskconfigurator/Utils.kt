/*
 * Helpers that check and stop services by class and name Android releases by API level.
 */
package eu.dranovo.kioskconfigurator

import android.app.ActivityManager
import android.content.Context
import android.content.Intent

/**
 * Scans the services ActivityManager reports, with no count limit, and matches on the fully
 * qualified class name; returns false when none matches.
 */
fun isServiceRunning(context : Context, clazz : Class<*>) : Boolean {
    val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
        if (service.service.className == clazz.name) {
            return true
        }
    }
    return false
}

fun killServiceIfRunning(context: Context, service: Class<*>){
    val  myService = Intent(context, service)
    // Calls stopService only when the service is found running.
    if(isServiceRunning(context, service))
        context.stopService(myService)
}

fun getAndroidVersionFrom(apiLevel: Int?) : String? {

    // Keys are API levels 1 through 28.
    val androidVersions = hashMapOf(
            28 to "Pie",
            27 to "Oreo (8.1.0)",
            26 to "Oreo (8.0.0)",
            25 to "Nougat (7.1)",
            24 to "Nougat (7)",
            23 to "Marshmallow (6)",
            22 to "Lollipop (5.1)",
            21 to "Lollipop (5)",
            20 to "KitKat (4.4W)",
            19 to "KitKat (4.4 – 4.4.4)",
            18 to "Jelly Bean (4.3.x)",
            17 to "Jelly Bean (4.2.x)",
            16 to "Jelly Bean (4.1.x)",
            15 to "Ice Cream Sandwich (4.0.3 – 4.0.4)",
            14 to "Ice Cream Sandwich (4.0.1 – 4.0.2)",
            13 to "Honeycomb (3.2.x)",
            12 to "Honeycomb (3.1)",
            11 to "Honeycomb (3.0)",
            10 to "Gingerbread (2.3.3 – 2.3.7)",
            9 to "Gingerbread (2.3 – 2.3.2)",
            8 to "Froyo (2.2.x)",
            7 to "Eclair (2.1)",
            6 to "Eclair (2.0.1)",
            5 to "Eclair (2)",
            4 to "Donut (1.6)",
            3 to "Cupcake (1.5)",
            2 to "1.1",
            1 to "1")

    // A null or unmapped level falls through to "Unknown": 26 gives "Oreo (8.0.0)", while 29 gives
    // "Unknown".
    if(androidVersions.containsKey(apiLevel))
        return androidVersions.get(apiLevel)

    else return "Unknown"
}
