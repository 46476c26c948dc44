/*
 * Gson target for the response envelope, which wraps one ApplicationData in data.
 */
package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

class ApplicationResponse{
     var error: Boolean = false
     var code: Int = 0
     var message: Array<String>? = null
     var data: AppData? = null
     @SerializedName("process_time")
     var processTime: Double = 0.0

     class AppData {
          /**
           * Reading this before Gson sets it throws UninitializedPropertyAccessException.
           */
          lateinit var  application: ApplicationData
     }

}
