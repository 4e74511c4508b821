/*
 * Holds a login session of refresh token, access token and profile in encrypted preferences: each
 * getter returns an empty string for an absent key, save writes all three at once, and clear drops
 * every entry.
 */
package top.fenralor.app

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** 加密存储刷新令牌、访问令牌与用户资料，避免凭据落入明文 preferences。 */
class SessionStore(context: Context) {
    /**
     * Key names use deterministic AES256-SIV and values use AES256-GCM, both under an AES256-GCM
     * master key.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "hyk_session",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /** 返回刷新令牌。 */
    fun refreshToken(): String = prefs.getString("refresh", "").orEmpty()

    /** 返回缓存的访问令牌。 */
    fun accessToken(): String = prefs.getString("access", "").orEmpty()

    /** 返回用户资料。 */
    fun profile(): String = prefs.getString("profile", "").orEmpty()

    /** 保存会话三元组。 */
    fun save(refresh: String, access: String, profile: String) {
        // One apply stores all three keys in a single edit.
        prefs.edit().putString("refresh", refresh).putString("access", access).putString("profile", profile).apply()
    }

    /** 清空已登录状态。 */
    fun clear() = prefs.edit().clear().apply()
}
