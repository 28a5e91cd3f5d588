/*
 * Compose content for the account dialog: a sign-in and registration form, the signed-in profile
 * with an edit mode, a company chooser, an avatar picker, and shared pieces (header, profile row,
 * glass text field and its colors). Apart from the sign-in form, these composables keep no state
 * of their own. They read and write MutableState values passed in by the caller, so the profile,
 * company modal and avatar picker share one set of edit states and open flags. Saving goes out
 * through the nullable onSaveProfile callback as a copy of the given UserProfile.
 */
package cl.belmevio.app.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.belmevio.authentication.domain.model.UserProfile
import cl.belmevio.incidents.ui.closeIconContent

/**
 * Sign-in form shown while nobody is signed in; the same fields serve login and registration.
 */
@Composable
internal fun SignInFormContent(
    isLoading: Boolean,
    errorMessage: String?,
    onDismiss: () -> Unit,
    onSignIn: (String, String) -> Unit,
    onSignUp: (String, String, String) -> Unit
) {
    // Plain remember keeps these across recompositions only; if the form leaves composition, the
    // mode and typed values start empty again.
    val isRegisterMode = remember { mutableStateOf(false) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // fullName keeps its text while hidden, so switching to login and back shows it again.
    val fullName = remember { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        DialogHeader(if (isRegisterMode.value) "Crear cuenta" else "Iniciar sesión", onDismiss)
        Spacer(Modifier.height(16.dp))
        // The email keyboard type changes only the keyboard shown, not any validation.
        GlassTextField(email, "Correo electrónico", keyboardType = KeyboardType.Email)
        GlassTextField(password, "Contraseña", keyboardType = KeyboardType.Password)
        if (isRegisterMode.value) {
            GlassTextField(fullName, "Nombre completo")
        }
        // An empty but non-null message still adds the spacer and an empty line.
        if (errorMessage != null) {
            Spacer(Modifier.height(8.dp))
            Text(errorMessage, color = RedAccent, fontSize = 13.sp)
        }
        Spacer(Modifier.height(16.dp))
        // The click handler is built by AuthSignInAction from both callbacks and all four form
        // states. The button is disabled while isLoading is true, so it cannot fire again
        // mid-request.
        Button(
            onClick = AuthSignInAction(onSignUp, onSignIn, isRegisterMode, email, password, fullName),
            enabled = !isLoading,
            colors = ButtonDefaults.buttonColors(containerColor = RedAccent, contentColor = Color.White),
            modifier = Modifier.fillMaxWidth().height(52.dp)
        ) { AuthButtonLabel(isLoading, isRegisterMode)(this) }
        // Toggling the mode does not clear any field.
        TextButton(onClick = { isRegisterMode.value = !isRegisterMode.value }) {
            Text(
                if (isRegisterMode.value) "¿Ya tienes cuenta? Ingresa" else "¿No tienes cuenta? Regístrate",
                color = Color.White.copy(alpha = 0.85f)
            )
        }
    }
}

/**
 * Profile of the signed-in user, with an edit mode that saves through onSaveProfile.
 */
@Composable
internal fun AuthDialogContent(
    isEditMode: MutableState<Boolean>,
    userProfile: UserProfile,
    onOpenAdminPanel: (() -> Unit)?,
    onDismiss: () -> Unit,
    isAvatarPickerOpen: MutableState<Boolean>,
    editAvatarUrl: MutableState<String>,
    onSignOut: () -> Unit,
    editFullName: MutableState<String>,
    editFavoriteRoute: MutableState<String>,
    editBusUnit: MutableState<String>,
    editBio: MutableState<String>,
    isCompanyModalOpen: MutableState<Boolean>,
    editCompany: MutableState<String>,
    isLoading: Boolean,
    onSaveProfile: ((UserProfile) -> Unit)?
) {
    // All editable values and open flags are hoisted parameters owned by the caller, so edits live
    // as long as the caller keeps those states.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The header's close button calls onDismiss directly, even in edit mode, without saving.
        DialogHeader("Mi cuenta", onDismiss)
        Spacer(Modifier.height(16.dp))
        // The avatar value is drawn as text at 42sp rather than loaded as an image. Tapping it
        // opens the picker in both view and edit mode.
        Box(
            modifier = Modifier
                .size(88.dp)
                .clip(CircleShape)
                .background(GlassCardBg)
                .border(2.dp, RedAccent, CircleShape)
                .clickable { isAvatarPickerOpen.value = true },
            contentAlignment = Alignment.Center
        ) { Text(editAvatarUrl.value, fontSize = 42.sp) }
        Spacer(Modifier.height(12.dp))

        // Edit fields are bound to the caller's edit states. Nothing here copies userProfile into
        // them, so the user sees whatever the caller seeded.
        if (isEditMode.value) {
            GlassTextField(editFullName, "Nombre completo")
            GlassTextField(editFavoriteRoute, "Recorrido favorito")
            GlassTextField(editBusUnit, "Número de bus")
            // Bio is the only multi-line field.
            GlassTextField(editBio, "Biografía", singleLine = false)
            Spacer(Modifier.height(8.dp))
            // Company is not typed: tapping this row raises isCompanyModalOpen, and
            // CompanyModalContent writes the choice back into editCompany.
            Text(
                "Empresa: ${editCompany.value}",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .border(1.dp, GlassBorder, RoundedCornerShape(12.dp))
                    .clickable { isCompanyModalOpen.value = true }
                    .padding(14.dp)
            )
            Spacer(Modifier.height(16.dp))
            // Builds the saved profile with copy, so email, role, membership, reputation and trip
            // count stay as in userProfile. Edit mode is left right after the callback returns,
            // without waiting for a result, and also when onSaveProfile is null.
            Button(
                onClick = {
                    onSaveProfile?.invoke(
                        userProfile.copy(
                            fullName = editFullName.value,
                            company = editCompany.value,
                            favoriteRoute = editFavoriteRoute.value,
                            busUnitNumber = editBusUnit.value,
                            bio = editBio.value,
                            avatarUrl = editAvatarUrl.value
                        )
                    )
                    isEditMode.value = false
                },
                enabled = !isLoading,
                colors = ButtonDefaults.buttonColors(containerColor = RedAccent, contentColor = Color.White),
                modifier = Modifier.fillMaxWidth()
            ) { Text("Guardar", fontWeight = FontWeight.Black) }
        } else {
            // View mode shows userProfile, not the edit states, so unsaved edits appear only after
            // the caller passes a new profile.
            Text(userProfile.fullName, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
            Text(userProfile.email, color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
            Spacer(Modifier.height(12.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(GlassCardBg)
                    .border(1.dp, GlassBorder, RoundedCornerShape(16.dp))
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                ProfileRow("Empresa", userProfile.company)
                ProfileRow("Recorrido favorito", userProfile.favoriteRoute)
                ProfileRow("Número de bus", userProfile.busUnitNumber)
                ProfileRow("Rol", userProfile.role)
                ProfileRow("Membresía", userProfile.membershipType)
                // Numeric fields are shown with toString, without formatting.
                ProfileRow("Reputación", userProfile.reputationScore.toString())
                ProfileRow("Viajes completados", userProfile.tripsCompleted.toString())
                // Bio is shown as plain text after the rows, without a label.
                Text(userProfile.bio, color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
            }
            Spacer(Modifier.height(16.dp))
            // Entering edit mode only flips the flag; the edit states keep their current values.
            Button(
                onClick = { isEditMode.value = true },
                colors = ButtonDefaults.buttonColors(containerColor = RedAccent, contentColor = Color.White),
                modifier = Modifier.fillMaxWidth()
            ) { Text("Editar perfil", fontWeight = FontWeight.Black) }
            // Shown only when the role equals admin ignoring case and a callback is supplied.
            // Admin or ADMIN qualify, administrador does not, and a null onOpenAdminPanel hides
            // the button even for an admin.
            if (userProfile.role.equals("admin", ignoreCase = true) && onOpenAdminPanel != null) {
                Button(
                    onClick = onOpenAdminPanel,
                    colors = ButtonDefaults.buttonColors(containerColor = RedLight, contentColor = Color.White),
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Panel de administración", fontWeight = FontWeight.Black) }
            }
            // Sign-out is offered in view mode only.
            OutlinedButton(onClick = onSignOut, modifier = Modifier.fillMaxWidth()) {
                Text("Cerrar sesión", color = Color.White)
            }
        }
    }
}

/**
 * List of RED_COMPANIES; a choice sets editCompany and closes the modal.
 */
@Composable
internal fun CompanyModalContent(
    isCompanyModalOpen: MutableState<Boolean>,
    editCompany: MutableState<String>
) {
    Column(modifier = Modifier.padding(20.dp)) {
        Text("Selecciona tu empresa", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(12.dp))
        // The current pick is highlighted by exact string match, so a company value not in
        // RED_COMPANIES highlights nothing. A tap sets the value and closes the modal in one step.
        RED_COMPANIES.forEach { company ->
            Text(
                company,
                color = if (company == editCompany.value) RedAccent else Color.White,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        editCompany.value = company
                        isCompanyModalOpen.value = false
                    }
                    .padding(vertical = 12.dp)
            )
        }
    }
}

/**
 * Grid of AVATAR_OPTIONS; a choice is saved right away for a signed-in user.
 */
@Composable
internal fun AvatarPickerContent(
    isAvatarPickerOpen: MutableState<Boolean>,
    editAvatarUrl: MutableState<String>,
    userProfile: UserProfile?,
    onSaveProfile: ((UserProfile) -> Unit)?
) {
    // Like the company list, this content closes its host by writing false into the caller's flag.
    // Each tap also updates editAvatarUrl, so the profile circle shows the new avatar at once.
    Column(modifier = Modifier.padding(20.dp)) {
        Text("Elige tu avatar", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(12.dp))
        // Options are laid out four per row. With ten options the rows hold 4, 4 and 2, and
        // SpaceEvenly spreads a short last row across the width.
        AVATAR_OPTIONS.chunked(4).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                row.forEach { avatar ->
                    Box(
                        modifier = Modifier
                            .size(56.dp)
                            .clip(CircleShape)
                            .border(2.dp, if (avatar == editAvatarUrl.value) RedAccent else GlassBorder, CircleShape)
                            .clickable {
                                editAvatarUrl.value = avatar
                                // The immediate save copies only avatarUrl onto userProfile, so
                                // other unsaved edits are not sent with it. With no signed-in
                                // profile, only the local edit state changes.
                                if (userProfile != null) onSaveProfile?.invoke(userProfile.copy(avatarUrl = avatar))
                                isAvatarPickerOpen.value = false
                            },
                        contentAlignment = Alignment.Center
                    ) { Text(avatar, fontSize = 28.sp) }
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Dialog title with the close button at the right edge.
 */
@Composable
internal fun DialogHeader(title: String, onDismiss: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets a long title take the remaining width and wrap instead of pushing the
        // close button off.
        Text(title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
        IconButton(onClick = onDismiss, content = closeIconContent)
    }
}

@Composable
private fun ProfileRow(label: String, value: String) {
    // SpaceBetween puts the label at the left edge and the value at the right edge.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
        Text(value, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Full-width outlined field bound to a form state, in the glass palette; a password keyboard also
 * hides the typed text.
 */
@Composable
internal fun GlassTextField(
    state: MutableState<String>,
    label: String,
    singleLine: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text
) {
    // Controlled field: every keystroke is written into state, and the shown text is read back
    // from it.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = singleLine,
        visualTransformation = if (keyboardType == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        colors = glassFieldColors(),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * White text and red borders, readable on the dark glass backgrounds.
 */
@Composable
internal fun glassFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    focusedBorderColor = RedAccent,
    unfocusedBorderColor = GlassBorder,
    focusedLabelColor = RedAccent,
    unfocusedLabelColor = Color.White.copy(alpha = 0.7f)
)
