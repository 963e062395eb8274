/*
 * Checks a server for the newest active Android release, downloads its APK into app-specific
 * external storage, checks the APK's package name and signing certificates against the installed
 * app, and offers it for install through a notification or directly. Each check entry point ends
 * in checkNowBlocking, which reads the installed version and queries the records endpoint, first
 * with a channel filter and then with a platform-only one. It then reports the app as up to date,
 * reuses a cached APK or downloads a new one. The version code and absolute path of the last
 * verified download are kept in private SharedPreferences, shared by every caller. WorkManager
 * runs a unique six-hourly check and a unique one-time check, both requiring network.
 */
package com.dratetec

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable fields of its own; the shared state is the lazily built HTTP client and the
 * SharedPreferences file named by PREFS, so startup, worker and UI calls all see the same cached
 * download.
 */
object AppUpdater {
    private const val TAG = "OPTICA_APP_UPDATER"
    /**
     * A getter rather than a stored value, so every URL built below reads
     * ServerSettings.updatesUrl at that moment and a changed server address applies to the next
     * request.
     */
    private val BASE_URL get() = ServerSettings.updatesUrl
    /**
     * Used both in the records query path and in the file download path built when a record has no
     * download_url.
     */
    private const val COLLECTION = "app_updates"

    /**
     * The two keys below are written together by saveDownloadedApk and read together by
     * getDownloadedApkIfValid.
     */
    private const val PREFS = "DrateTecAppUpdater"
    private const val KEY_DOWNLOADED_VERSION_CODE = "downloaded_version_code"
    private const val KEY_DOWNLOADED_APK_PATH = "downloaded_apk_path"

    /**
     * Must match in createNotificationChannel and in both notification builders, or the notices
     * are posted to a channel that does not exist.
     */
    private const val NOTIFICATION_CHANNEL_ID = "dratetec_app_updates"
    /**
     * Separate ids let the downloading notice be cancelled without touching the ready one; posting
     * again with the same id replaces the earlier notice.
     */
    private const val NOTIFICATION_ID_READY = 8831
    private const val NOTIFICATION_ID_DOWNLOADING = 8832

    /**
     * Used as defaults when a record's platform or channel is empty and in the no-update message;
     * the query filters spell the same values out literally.
     */
    private const val PLATFORM = "android"
    private const val CHANNEL = "stable"

    /**
     * Built once on first use and shared by the metadata query and the APK download; the
     * 120-second read and write timeouts leave room for a large APK on a slow link, while an
     * unreachable server fails at connect within 15 seconds.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * Startup entry point: registers the channel, schedules the periodic worker, runs one check
     * right away in a fire-and-forget IO coroutine, and also enqueues a one-time worker check.
     */
    fun start(context: Context) {
        val appContext = context.applicationContext
        createNotificationChannel(appContext)
        scheduleBackgroundChecks(appContext)

        // This scope is tied to no lifecycle and is never cancelled, so the check keeps running
        // after the caller goes away.
        CoroutineScope(Dispatchers.IO).launch {
            // Without a reachable server this check just ends; the worker below retries later.
            val result = try {
                checkNowInternal(
                    context = appContext,
                    notifyIfNoUpdate = false,
                    showInstallNotification = true
                )
            } catch (e: Exception) {
                Log.e(TAG, "No se pudo revisar actualizaciones: ${e.message}")
                return@launch
            }

            // A missing latest code becomes 0, which the guard below treats as nothing to open.
            val latestVersion = result.latestVersionCode ?: 0L

            // hasUpdate is true only when a verified APK is on disk, so startup opens the
            // installer, or the unknown-sources settings screen, on its own. Example: installed
            // 41, server 42 downloaded, so latestVersion is 42 and the lookup finds the file saved
            // for 42.
            if (result.hasUpdate && latestVersion > 0L) {
                // Starting an activity is done from the main thread, hence the switch.
                withContext(Dispatchers.Main) {
                    openDownloadedUpdate(context, latestVersion)
                }
            }
        }

        // Enqueued while the coroutine above may still be checking, so two checks can overlap; the
        // unique name with REPLACE keeps at most one pending request of this kind.
        checkOnceInBackground(appContext)
    }

    /**
     * With UPDATE, a periodic job already queued under this unique name is updated instead of
     * another one being added, so calling this on every start leaves a single job.
     */
    fun scheduleBackgroundChecks(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Six hours is well above WorkManager's 15-minute periodic minimum. When the worker asks
        // for a retry, waits start at 30 seconds and double each time (30, 60, 120 s and so on) up
        // to WorkManager's maximum.
        val request = PeriodicWorkRequestBuilder<AppUpdateCheckWorker>(
            6,
            TimeUnit.HOURS
        )
            .setConstraints(constraints)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                30,
                TimeUnit.SECONDS
            )
            .build()

        WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
            "DrateTecAppUpdatePeriodicCheck",
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    /**
     * Queues one network-bound check; REPLACE cancels a still-pending run under the same name, so
     * repeated calls leave only the newest request.
     */
    fun checkOnceInBackground(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val request = OneTimeWorkRequestBuilder<AppUpdateCheckWorker>()
            .setConstraints(constraints)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                30,
                TimeUnit.SECONDS
            )
            .build()

        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            "DrateTecAppUpdateImmediateCheck",
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    /**
     * Revisa, descarga si hay una versión nueva y notifica.
     */
    fun checkDownloadAndNotify(context: Context): Boolean {
        // Runs the network query and any download synchronously on the calling thread, so it must
        // not be called from the main thread; any exception is logged and turned into false.
        return try {
            val result = checkNowBlocking(
                context = context.applicationContext,
                notifyIfNoUpdate = false,
                showInstallNotification = true
            )

            // True only when a verified APK for the newer version is on disk, whether cached or
            // downloaded by this call.
            result.hasUpdate
        } catch (e: Exception) {
            Log.e(TAG, "Error revisando actualización", e)
            false
        }
    }

    /**
     * Revisa y descarga primero, luego muestra el resultado en un Toast.
     */
    fun checkNowUserVisible(context: Context) {
        val appContext = context.applicationContext

        CoroutineScope(Dispatchers.IO).launch {
            // Without a reachable server or with a malformed reply, the Toast tells why.
            val message = try {
                // notifyIfNoUpdate is true here, but in checkNowBlocking it only adds a debug log;
                // the up-to-date text reaches the user through the returned message shown below.
                checkNowInternal(
                    context = appContext,
                    notifyIfNoUpdate = true,
                    showInstallNotification = true
                ).message
            } catch (e: Exception) {
                "No se pudo revisar actualizaciones: ${e.message}"
            }

            // Toasts must be shown on the main thread, hence the switch back from IO.
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    appContext,
                    message,
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Revisa actualizaciones y devuelve el resultado para la interfaz.
     */
    suspend fun checkNowForUi(context: Context): AppUpdateCheckResult = withContext(Dispatchers.IO) {
        // Exceptions from the query, JSON parsing or download are not caught here and reach the
        // suspending caller.
        checkNowInternal(
            context = context.applicationContext,
            notifyIfNoUpdate = false,
            showInstallNotification = true
        )
    }

    /**
     * Formats as name followed by code in parentheses, e.g. "1.4.2 (42)"; a null version name
     * shows as "0", and any PackageManager failure yields the fallback text instead of throwing.
     */
    fun currentVersionText(context: Context): String {
        return try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            val code = info.longVersionCode
            val name = info.versionName ?: "0"
            "$name ($code)"
        } catch (_: Exception) {
            "No disponible"
        }
    }

    /**
     * Moves the blocking check onto the IO dispatcher so suspending callers on any thread can use
     * it.
     */
    private suspend fun checkNowInternal(
        context: Context,
        notifyIfNoUpdate: Boolean,
        showInstallNotification: Boolean
    ): AppUpdateCheckResult = withContext(Dispatchers.IO) {
        checkNowBlocking(
            context = context,
            notifyIfNoUpdate = notifyIfNoUpdate,
            showInstallNotification = showInstallNotification
        )
    }

    private fun checkNowBlocking(
        context: Context,
        notifyIfNoUpdate: Boolean,
        showInstallNotification: Boolean
    ): AppUpdateCheckResult {
        // Each of these is a separate PackageManager lookup of this app's own package.
        val currentCode = currentVersionCode(context)
        val currentName = currentVersionName(context)

        // Returns null for an HTTP failure, an empty reply or no usable record, while an exception
        // from the call or from JSON parsing propagates to the caller.
        val update = fetchLatestUpdateFromPocketBase()

        // No usable record: every server field is blank or zero and latestVersionCode is null,
        // which start turns into 0.
        if (update == null) {
            return AppUpdateCheckResult(
                hasUpdate = false,
                currentVersionCode = currentCode,
                currentVersionName = currentName,
                latestVersionCode = null,
                latestVersionName = null,
                notes = "",
                mandatory = false,
                active = false,
                platform = PLATFORM,
                channel = CHANNEL,
                packageType = "",
                minSupportedCode = 0L,
                updatedAt = "",
                createdAt = "",
                downloadUrl = "",
                recordId = "",
                message = "No se encontró una actualización activa para Android stable."
            )
        }

        val serverCode = update.versionCode

        // Equal codes count as up to date, so the server must publish a strictly greater
        // version_code. Example: installed 42 and server 42 returns here; server 43 goes on.
        if (serverCode <= currentCode) {
            val message = "La app ya está actualizada. Actual: ${currentName} ($currentCode), servidor: ${update.versionName} ($serverCode)."
            Log.d(TAG, message)

            if (notifyIfNoUpdate) {
                // Toast se muestra desde checkNowUserVisible, pero dejo el mensaje listo.
                Log.d(TAG, message)
            }

            // Still carries the server record so the interface can show both versions side by
            // side.
            return AppUpdateCheckResult(
                hasUpdate = false,
                currentVersionCode = currentCode,
                currentVersionName = currentName,
                latestVersionCode = serverCode,
                latestVersionName = update.versionName,
                notes = update.notes,
                mandatory = update.mandatory,
                active = update.active,
                platform = update.platform,
                channel = update.channel,
                packageType = update.packageType,
                minSupportedCode = update.minSupportedCode,
                updatedAt = update.updatedAt,
                createdAt = update.createdAt,
                downloadUrl = update.downloadUrl,
                recordId = update.recordId,
                message = message
            )
        }

        // Reuses an APK saved earlier for exactly this server code instead of downloading again; a
        // saved APK for any other code does not match and is skipped.
        val cachedApk = getDownloadedApkIfValid(context, serverCode)

        if (cachedApk != null) {
            // The ready notification is posted again on every check that finds the cached file,
            // replacing the one with the same id.
            if (showInstallNotification) {
                showInstallReadyNotification(
                    context = context,
                    update = update,
                    apkFile = cachedApk
                )
            }

            return AppUpdateCheckResult(
                hasUpdate = true,
                currentVersionCode = currentCode,
                currentVersionName = currentName,
                latestVersionCode = serverCode,
                latestVersionName = update.versionName,
                notes = update.notes,
                mandatory = update.mandatory,
                active = update.active,
                platform = update.platform,
                channel = update.channel,
                packageType = update.packageType,
                minSupportedCode = update.minSupportedCode,
                updatedAt = update.updatedAt,
                createdAt = update.createdAt,
                downloadUrl = update.downloadUrl,
                recordId = update.recordId,
                message = "Actualización ${update.versionName} lista para instalar."
            )
        }

        // Posts a low-priority notice before the download blocks this thread.
        if (showInstallNotification) {
            showDownloadingNotification(context, update)
        }

        // downloadApk returns null for an HTTP failure, a missing body or a failed signature
        // check, but an I/O exception from the call or the file write propagates once the finally
        // block has run.
        val downloadedApk = try {
            downloadApk(context, update)
        } finally {
            // The downloading notice ends with the download, whether or not it brought a file.
            notificationManager(context).cancel(NOTIFICATION_ID_DOWNLOADING)
        }

        // Also rejects a missing or zero-length file even when downloadApk returned one.
        if (downloadedApk == null || !downloadedApk.exists() || downloadedApk.length() <= 0L) {
            return AppUpdateCheckResult(
                hasUpdate = false,
                currentVersionCode = currentCode,
                currentVersionName = currentName,
                latestVersionCode = serverCode,
                latestVersionName = update.versionName,
                notes = update.notes,
                mandatory = update.mandatory,
                active = update.active,
                platform = update.platform,
                channel = update.channel,
                packageType = update.packageType,
                minSupportedCode = update.minSupportedCode,
                updatedAt = update.updatedAt,
                createdAt = update.createdAt,
                downloadUrl = update.downloadUrl,
                recordId = update.recordId,
                message = "Se encontró una actualización, pero no se pudo descargar el APK."
            )
        }

        // Recorded only after verification, so the prefs point at a checked APK; a later lookup
        // for this code returns this file while it exists and is non-empty.
        saveDownloadedApk(context, serverCode, downloadedApk)

        if (showInstallNotification) {
            showInstallReadyNotification(context, update, downloadedApk)
        }

        return AppUpdateCheckResult(
            hasUpdate = true,
            currentVersionCode = currentCode,
            currentVersionName = currentName,
            latestVersionCode = serverCode,
            latestVersionName = update.versionName,
            notes = update.notes,
            mandatory = update.mandatory,
            active = update.active,
            platform = update.platform,
            channel = update.channel,
            packageType = update.packageType,
            minSupportedCode = update.minSupportedCode,
            updatedAt = update.updatedAt,
            createdAt = update.createdAt,
            downloadUrl = update.downloadUrl,
            recordId = update.recordId,
            message = "Actualización ${update.versionName} descargada. Toca la notificación para instalar."
        )
    }

    /**
     * The first filter that yields a valid record wins, so a missing or invalid top record for the
     * "stable" channel falls back to the newest active Android record of any channel.
     */
    private fun fetchLatestUpdateFromPocketBase(): AppUpdateInfo? {
        val filters = listOf(
            "active=true && platform=\"android\" && channel=\"stable\"",
            "active=true && platform=\"android\""
        )

        for (filter in filters) {
            val record = fetchLatestUpdateWithFilter(filter)
            if (record != null) return record
        }

        return null
    }

    private fun fetchLatestUpdateWithFilter(filter: String): AppUpdateInfo? {
        // URLEncoder uses form encoding and turns spaces into '+'; swapping them for %20 keeps
        // them as spaces in the query string, while quotes, '&' and '=' are percent-encoded so
        // they stay inside the filter parameter.
        val encodedFilter = URLEncoder.encode(filter, "UTF-8").replace("+", "%20")
        // The leading minus sorts by version_code descending; with one item per page, items[0] is
        // the highest code matching the filter.
        val sort = "-version_code"
        val perPage = "1"

        val url = "$BASE_URL/api/collections/$COLLECTION/records" +
            "?filter=$encodedFilter" +
            "&sort=$sort" +
            "&perPage=$perPage"

        Log.d(TAG, "Consultando actualización: $url")

        val request = Request.Builder()
            .url(url)
            .get()
            .header("Accept", "application/json")
            .build()

        // use closes the response on every exit, including the early returns inside this lambda.
        httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()

            // The body is read before the status check so the error log can include the server's
            // reply.
            if (!response.isSuccessful) {
                Log.e(TAG, "No se pudo consultar app_updates. code=${response.code} body=$body")
                return null
            }

            if (body.isBlank()) {
                Log.e(TAG, "Respuesta vacía desde app_updates")
                return null
            }

            // JSONObject throws on a non-JSON body and this method does not catch it; a missing
            // items array is treated as empty.
            val root = JSONObject(body)
            val items = root.optJSONArray("items") ?: JSONArray()

            if (items.length() == 0) {
                Log.d(TAG, "Sin items para filtro: $filter")
                return null
            }

            val item = items.optJSONObject(0) ?: return null
            val recordId = item.optString("id", "")
            val versionCode = item.optLong("version_code", 0L)
            val versionName = item.optString("version", "")
            val notes = item.optString("notes", "")
            val mandatory = item.optBoolean("mandatory", false)
            // Missing fields take defaults: active defaults to true, and platform, channel or
            // package_type that are present but blank still fall back to their defaults.
            val active = item.optBoolean("active", true)
            val platform = item.optString("platform", PLATFORM).ifBlank { PLATFORM }
            val channel = item.optString("channel", CHANNEL).ifBlank { CHANNEL }
            val packageType = item.optString("package_type", "apk").ifBlank { "apk" }
            val minSupportedCode = item.optLong("min_supported_code", 0L)
            val updatedAt = item.optString("updated", "")
            val createdAt = item.optString("created", "")

            // An explicit download_url wins; otherwise the URL is built from the record id and the
            // first name in update_file, e.g. record "abc" with file "app.apk" gives
            // BASE_URL/api/files/app_updates/abc/app.apk.
            val downloadUrlFromField = item.optString("download_url", "").trim()
            val fileName = firstFileName(item.opt("update_file"))

            val downloadUrl = when {
                downloadUrlFromField.isNotBlank() -> downloadUrlFromField
                recordId.isNotBlank() && fileName.isNotBlank() ->
                    "$BASE_URL/api/files/$COLLECTION/$recordId/$fileName"
                else -> ""
            }

            Log.d(
                TAG,
                "Update record id=$recordId versionCode=$versionCode version=$versionName file=$fileName url=$downloadUrl"
            )

            // A record counts only with a positive version code and some download URL; otherwise
            // null sends fetchLatestUpdateFromPocketBase on to its next filter.
            if (versionCode <= 0L || downloadUrl.isBlank()) {
                Log.e(TAG, "Registro app_updates inválido. versionCode=$versionCode downloadUrl=$downloadUrl")
                return null
            }

            return AppUpdateInfo(
                recordId = recordId,
                versionCode = versionCode,
                versionName = versionName,
                notes = notes,
                mandatory = mandatory,
                active = active,
                platform = platform,
                channel = channel,
                packageType = packageType,
                minSupportedCode = minSupportedCode,
                updatedAt = updatedAt,
                createdAt = createdAt,
                downloadUrl = downloadUrl
            )
        }
    }

    /**
     * The file field may arrive as a single name or as an array of names; only the first array
     * entry is used, and anything else, including null, yields an empty string.
     */
    private fun firstFileName(value: Any?): String {
        return when (value) {
            is String -> value.trim()
            is JSONArray -> {
                if (value.length() > 0) value.optString(0, "").trim() else ""
            }
            else -> ""
        }
    }

    private fun downloadApk(context: Context, update: AppUpdateInfo): File? {
        if (update.downloadUrl.isBlank()) {
            Log.e(TAG, "downloadUrl vacío")
            return null
        }

        val request = Request.Builder()
            .url(update.downloadUrl)
            .get()
            .build()

        // The APK lands in an "updates" folder under the app-specific external files directory,
        // which the FileProvider used in openInstaller has to expose for getUriForFile to succeed.
        val updateDir = File(context.getExternalFilesDir(null), "updates")
        if (!updateDir.exists()) updateDir.mkdirs()

        // The name carries the version code, e.g. DrateTec-43.apk, so a repeat download of the
        // same code overwrites its file while other codes keep theirs.
        val apkFile = File(updateDir, "DrateTec-${update.versionCode}.apk")

        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                Log.e(TAG, "No se pudo descargar APK. code=${response.code}")
                return null
            }

            val body = response.body ?: return null
            // Streams the body straight to disk instead of holding the whole APK in memory.
            FileOutputStream(apkFile).use { output ->
                body.byteStream().use {
                    it.copyTo(output)
                }
            }
        }

        // Checked after the write: a file whose package or signer does not match is deleted so it
        // is never saved or offered.
        if (!matchesInstalledApp(context, apkFile)) {
            Log.e(TAG, "El APK descargado no corresponde a esta app o no tiene la misma firma")
            apkFile.delete()
            return null
        }

        return apkFile
    }

    /**
     * Requires the same package name and that every current signer of the installed app appears
     * among the archive's signers; for a single-signer archive its signing-certificate history is
     * searched, so an APK signed after a key rotation whose lineage includes the installed
     * certificate still matches. Any exception gives false.
     */
    private fun matchesInstalledApp(context: Context, apkFile: File): Boolean {
        return try {
            val pm = context.packageManager
            val archive = pm.getPackageArchiveInfo(
                apkFile.absolutePath,
                PackageManager.GET_SIGNING_CERTIFICATES
            ) ?: return false
            if (archive.packageName != context.packageName) return false

            val archiveSigning = archive.signingInfo ?: return false
            val archiveCerts = if (archiveSigning.hasMultipleSigners()) {
                archiveSigning.apkContentsSigners
            } else {
                archiveSigning.signingCertificateHistory
            } ?: return false

            val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            val installedCerts = installed.signingInfo?.apkContentsSigners ?: return false

            // Example: installed signed by A; an archive with history [A, B] passes, one signed
            // only by C fails, and an empty installed signer list fails.
            installedCerts.isNotEmpty() && installedCerts.all { signer -> archiveCerts.any { it == signer } }
        } catch (e: Exception) {
            Log.e(TAG, "No se pudo verificar la firma del APK", e)
            false
        }
    }

    /**
     * Checks the file again before installing, since any path can be passed in; without the
     * unknown-sources permission it only opens that settings page and returns, so the install has
     * to be started again after the user allows it.
     */
    fun openInstaller(context: Context, apkFile: File) {
        if (!apkFile.exists()) {
            Log.e(TAG, "APK no existe: ${apkFile.absolutePath}")
            return
        }

        if (!matchesInstalledApp(context, apkFile)) {
            Log.e(TAG, "El APK no corresponde a esta app o no tiene la misma firma: ${apkFile.absolutePath}")
            return
        }

        if (!context.packageManager.canRequestPackageInstalls()) {
            val permissionIntent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")
            ).apply {
                // NEW_TASK is needed because the context may be the application context, which has
                // no task to start into.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            context.startActivity(permissionIntent)
            return
        }

        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apkFile
        )

        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Grants the package installer read access to this one content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        context.startActivity(intent)
    }

    /**
     * Not ongoing, so the user can swipe it away; it is also cancelled in checkNowBlocking's
     * finally block and before the ready notice is shown.
     */
    private fun showDownloadingNotification(context: Context, update: AppUpdateInfo) {
        val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Descargando actualización")
            .setContentText("DrateTec ${update.versionName} se está descargando.")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(false)
            .build()

        notificationManager(context).notify(NOTIFICATION_ID_DOWNLOADING, notification)
    }

    private fun showInstallReadyNotification(
        context: Context,
        update: AppUpdateInfo,
        apkFile: File
    ) {
        // Clears any downloading notice still showing before the ready one is posted.
        notificationManager(context).cancel(NOTIFICATION_ID_DOWNLOADING)

        // Tapping opens AppUpdateInstallActivity with the APK's absolute path in the "apk_path"
        // extra.
        val installIntent = Intent(context, AppUpdateInstallActivity::class.java).apply {
            putExtra("apk_path", apkFile.absolutePath)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // A fixed request code with FLAG_UPDATE_CURRENT makes a later ready notification replace
        // the earlier PendingIntent's extras, so a tap carries the newest path; Android 12
        // requires the explicit mutability flag.
        val pendingIntent = PendingIntent.getActivity(
            context,
            9010,
            installIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val title = if (update.mandatory) {
            "Actualización obligatoria disponible"
        } else {
            "Actualización disponible"
        }

        val text = if (update.versionName.isNotBlank()) {
            "DrateTec ${update.versionName} lista para instalar."
        } else {
            "Nueva versión de DrateTec lista para instalar."
        }

        // The expanded text is the short line plus the release notes on a new line when notes
        // exist.
        val bigText = buildString {
            append(text)
            if (update.notes.isNotBlank()) {
                append("\n")
                append(update.notes)
            }
        }

        val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(bigText))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        notificationManager(context).notify(NOTIFICATION_ID_READY, notification)
    }

    /**
     * Returns false when no download for exactly this code is recorded; true only means
     * openInstaller was called, not that an install began.
     */
    fun openDownloadedUpdate(context: Context, expectedVersionCode: Long): Boolean {
        val appContext = context.applicationContext
        val apkFile = getDownloadedApkIfValid(appContext, expectedVersionCode) ?: return false

        openInstaller(context, apkFile)
        return true
    }

    /**
     * Same lookup as openDownloadedUpdate, without opening anything.
     */
    fun hasDownloadedUpdate(context: Context, expectedVersionCode: Long): Boolean {
        val appContext = context.applicationContext
        return getDownloadedApkIfValid(appContext, expectedVersionCode) != null
    }

    /**
     * A file counts when the saved code equals the expected one, the path is set and the file
     * exists with non-zero length; the signature is checked later, in openInstaller.
     */
    private fun getDownloadedApkIfValid(context: Context, expectedVersionCode: Long): File? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // -1 stands for nothing saved yet, so it never equals a positive server code.
        val downloadedVersion = prefs.getLong(KEY_DOWNLOADED_VERSION_CODE, -1L)
        val path = prefs.getString(KEY_DOWNLOADED_APK_PATH, "").orEmpty()

        if (downloadedVersion != expectedVersionCode || path.isBlank()) return null

        val file = File(path)
        return if (file.exists() && file.length() > 0L) file else null
    }

    /**
     * apply writes to disk asynchronously but updates the in-memory prefs at once, so a read later
     * in the same process sees the new values.
     */
    private fun saveDownloadedApk(context: Context, versionCode: Long, apkFile: File) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_DOWNLOADED_VERSION_CODE, versionCode)
            .putString(KEY_DOWNLOADED_APK_PATH, apkFile.absolutePath)
            .apply()
    }

    private fun currentVersionCode(context: Context): Long {
        return context.packageManager
            .getPackageInfo(context.packageName, 0)
            .longVersionCode
    }

    private fun currentVersionName(context: Context): String {
        return context.packageManager
            .getPackageInfo(context.packageName, 0)
            .versionName ?: "0"
    }

    private fun notificationManager(context: Context): NotificationManager {
        return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * Requires Android 8 (API 26); creating a channel whose id already exists keeps the user's
     * settings for it, so start can call this each time.
     */
    private fun createNotificationChannel(context: Context) {
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "Actualizaciones de DrateTec",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Avisos de nuevas versiones de la aplicación"
        }

        notificationManager(context).createNotificationChannel(channel)
    }
}
