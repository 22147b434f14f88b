package id.garleria.android

/**
 * The build constants the code reads (the Android Gradle plugin would generate them; this build is
 * Maven) and the backend addresses. Each address is read at run time from a JVM system property,
 * with the address the code names as its default, so that a run or a test can point the app at a
 * stand-in backend.
 */
object BuildConfig {
    const val DEBUG = true
    const val VERSION_CODE = 1

    val API_BASE_URL: String get() = System.getProperty("garleria.api.url") ?: "https://api-host.example"
    val CHAT_API_BASE_URL: String get() = System.getProperty("garleria.chat.api.url") ?: "https://chat-backend.example"
    val CHAT_WS_URL: String get() = System.getProperty("garleria.ws.url") ?: "wss://chat-server.example/ws"
    val ERLANG_HOST: String get() = System.getProperty("garleria.erlang.host") ?: "messenger.example"
    val ERLANG_PORT: Int get() = System.getProperty("garleria.erlang.port")?.toInt() ?: 443
    val ERLANG_SSL: Boolean get() = System.getProperty("garleria.erlang.ssl")?.toBoolean() ?: true
    val ERLANG_WS_URL: String get() = System.getProperty("garleria.erlang.ws.url") ?: "wss://messenger.example/ws"
    val UPDATE_URL: String get() = System.getProperty("garleria.update.url") ?: "https://api-host.example/api/app/version"
}
