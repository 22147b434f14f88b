/*
 * Names three connection states: disconnected, connecting and connected.
 */
package id.garleria.android.data.network

enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED }
