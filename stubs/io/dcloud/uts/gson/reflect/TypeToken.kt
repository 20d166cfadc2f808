// Stand-in for the app host's bundled Gson: its TypeToken is Gson's own.
package io.dcloud.uts.gson.reflect

typealias TypeToken<T> = com.google.gson.reflect.TypeToken<T>
