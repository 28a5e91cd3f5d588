/*
 * Builds a full-screen account dialog that shows a sign-in form when userProfile is null and a
 * profile view otherwise. Edit-mode and modal flags, plus one remembered MutableState per editable
 * profile field, are created here and passed down as MutableState objects to the content
 * composables. Two extra dialogs, for choosing a company and an avatar, appear while their flags
 * are true and close by resetting those flags. The top-level colors and choice lists give those
 * composables shared styling and options.
 */
package cl.belmevio.app.ui.auth

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cl.belmevio.authentication.domain.model.UserProfile

/**
 * Colors are 0xAARRGGBB; internal limits them to this module.
 */
internal val RedLight = Color(0xFFFF3D00)
internal val RedAccent = Color(0xFFFF1744)
internal val DarkBg = Color(0xFF090204)
/**
 * Alpha 0xF7 keeps the modal card almost opaque, while GlassBorder's 0x66 is roughly 40% opacity.
 */
internal val GlassCardBg = Color(0xF718060D)
internal val GlassBorder = Color(0x66FF1744)

/**
 * The first entry is the default company when the profile has none.
 */
val RED_COMPANIES = listOf(
    "Metbus",
    "Subus Chile",
    "STP Santiago",
    "Buses Vule",
    "Voy Santiago",
    "Metropol Chile",
    "RBU Santiago",
    "Gran Lampa"
)

/**
 * Emoji are written as UTF-16 escapes, some with zero-width joiners or variation selectors; the
 * first entry is the fallback avatar.
 */
val AVATAR_OPTIONS = listOf(
    "\uD83D\uDE8C", // 🚌
    "\uD83D\uDC68\u200D\u2708\uFE0F", // 👨‍✈️
    "\u26A1",       // ⚡
    "\uD83C\uDF1F", // 🌟
    "\uD83D\uDEE1\uFE0F", // 🛡️
    "\uD83D\uDEA6", // 🚦
    "\uD83D\uDD25", // 🔥
    "\uD83C\uDFC6", // 🏆
    "\uD83E\uDDED", // 🧭
    "\uD83D\uDE8D", // 🚍
    "\uD83D\uDD34", // 🔴
    "\u2B50"        // ⭐
)

@Composable
fun AuthDialog(
    userProfile: UserProfile?,
    isLoading: Boolean,
    errorMessage: String?,
    onDismiss: () -> Unit,
    onSaveProfile: ((UserProfile) -> Unit)? = null,
    onOpenAdminPanel: (() -> Unit)? = null,
    onSignOut: () -> Unit,
    onSignIn: (String, String) -> Unit,
    onSignUp: (String, String, String) -> Unit
) {
    // These flags use remember without a key, so they survive recomposition and profile changes,
    // but reset when AuthDialog leaves the composition.
    val isEditMode = remember { mutableStateOf(false) }
    val isCompanyModalOpen = remember { mutableStateOf(false) }
    val isAvatarPickerOpen = remember { mutableStateOf(false) }

    // Form states for editing
    val editFullName = remember(userProfile) { mutableStateOf(userProfile?.fullName ?: "") }
    // Keyed on userProfile, so a new profile instance discards unsaved edits and reseeds every
    // field, falling back to defaults for null values.
    val editCompany = remember(userProfile) { mutableStateOf(userProfile?.company ?: RED_COMPANIES.first()) }
    val editFavoriteRoute = remember(userProfile) { mutableStateOf(userProfile?.favoriteRoute ?: "506") }
    val editBusUnit = remember(userProfile) { mutableStateOf(userProfile?.busUnitNumber ?: "") }
    val editBio = remember(userProfile) { mutableStateOf(userProfile?.bio ?: "Conductor activo en Red Movilidad Santiago") }
    val editAvatarUrl = remember(userProfile) {
        // takeIf treats a blank URL like null, so an avatarUrl of "  " also falls back to the
        // first avatar option.
        mutableStateOf(userProfile?.avatarUrl.takeIf { !it.isNullOrBlank() } ?: AVATAR_OPTIONS.first())
    }

    // Turning off usePlatformDefaultWidth lets the fillMaxSize Surface span the whole screen
    // instead of the platform's default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = true)
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = DarkBg,
            content = {
                if (userProfile == null) SignInFormContent(isLoading, errorMessage, onDismiss, onSignIn, onSignUp) else AuthDialogContent(
                    isEditMode, userProfile, onOpenAdminPanel, onDismiss, isAvatarPickerOpen, editAvatarUrl, onSignOut, editFullName,
                    editFavoriteRoute, editBusUnit, editBio, isCompanyModalOpen, editCompany, isLoading, onSaveProfile
                )
            }
        )
    }

    // ── Company selector modal ───────────────────────────────────────────────
    if (isCompanyModalOpen.value) {
        // Dismissing only clears the flag; editCompany keeps whatever value it held.
        Dialog(onDismissRequest = { isCompanyModalOpen.value = false }) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(24.dp)),
                color = GlassCardBg,
                shadowElevation = 24.dp,
                content = {
                    CompanyModalContent(isCompanyModalOpen, editCompany)
                }
            )
        }
    }

    // ── Avatar picker modal ──────────────────────────────────────────────────
    if (isAvatarPickerOpen.value) {
        // The picker also receives userProfile and onSaveProfile, which may be null here.
        Dialog(onDismissRequest = { isAvatarPickerOpen.value = false }) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(24.dp)),
                color = GlassCardBg,
                shadowElevation = 24.dp,
                content = {
                    AvatarPickerContent(isAvatarPickerOpen, editAvatarUrl, userProfile, onSaveProfile)
                }
            )
        }
    }
}
