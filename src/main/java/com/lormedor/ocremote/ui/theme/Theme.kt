/*
 * Builds the app's Compose theme from fixed dark and light Material 3 color schemes, a matching
 * pair of Extra palettes, shared typography and corner shapes. OCTheme takes one dark flag. It
 * uses that flag to choose both the scheme handed to MaterialTheme and the Extra published through
 * LocalExtra, so content always sees a matched pair. Composables read the extra colors through
 * LocalExtra, which falls back to the dark palette when no OCTheme is above them.
 */
package com.lormedor.ocremote.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * In the dark Extra values, add and success share one value, and addBg and delBg carry an alpha
 * byte below 0xFF, so they tint what lies beneath instead of covering it.
 */
private val DarkExtra = Extra(
    add = Color(0xFF4ADE80),
    addBg = Color(0x1F22C55E),
    del = Color(0xFFFF7A7A),
    delBg = Color(0x1FEF4444),
    warn = Color(0xFFF5B451),
    warnBg = Color(0xFF231B0E),
    success = Color(0xFF4ADE80),
    codeBg = Color(0xFF12151A),
    userBubble = Color(0xFF1F2A2C),
    onUserBubble = Color(0xFFE9F7F3),
    subtle = Color(0xFF6B7380),
)

/**
 * This is the light counterpart of DarkExtra, and OCTheme swaps the two as a unit. Extra has no
 * defaults, so any field added to it needs a value in both.
 */
private val LightExtra = Extra(
    add = Color(0xFF15803D),
    addBg = Color(0x1A16A34A),
    del = Color(0xFFC62828),
    delBg = Color(0x1ADC2626),
    warn = Color(0xFFB45309),
    warnBg = Color(0xFFFFF5E5),
    success = Color(0xFF15803D),
    codeBg = Color(0xFFF0F2F5),
    userBubble = Color(0xFFE3F4EF),
    onUserBubble = Color(0xFF0B2A23),
    subtle = Color(0xFF8A93A0),
)

// ── Dark palette ───────────────────────────────────────────────────────────
private const val darkPrimary = 0xFF6EE7C8L
/**
 * Raw ARGB values are kept as Long constants and wrapped in Color when DarkScheme is built.
 * Background and surface share one value, as do surfaceVariant and surfaceContainerHigh.
 */
private const val darkOnPrimary = 0xFF00241DL
private const val darkPrimaryContainer = 0xFF0F3A31L
private const val darkOnPrimaryContainer = 0xFFB9F6E6L
private const val darkSecondary = 0xFFA5B4FCL
private const val darkOnSecondary = 0xFF151A3DL
private const val darkSecondaryContainer = 0xFF242A4AL
private const val darkOnSecondaryContainer = 0xFFDDE2FFL
private const val darkTertiary = 0xFFF5B451L
private const val darkBackground = 0xFF0B0D10L
private const val darkOnBackground = 0xFFE6E8EBL
private const val darkSurface = 0xFF0B0D10L
private const val darkOnSurface = 0xFFE6E8EBL
private const val darkSurfaceVariant = 0xFF1A1D23L
private const val darkOnSurfaceVariant = 0xFF9AA3AEL
private const val darkSurfaceContainerLow = 0xFF111318L
private const val darkSurfaceContainerHighest = 0xFF22262DL
private const val darkSurfaceContainerLowest = 0xFF08090BL
private const val darkSurfaceContainer = 0xFF14171CL
private const val darkSurfaceContainerHigh = 0xFF1A1D23L
private const val darkOutline = 0xFF353B45L
private const val darkOutlineVariant = 0xFF23272EL

/**
 * Roles not passed here, such as onTertiary and the tertiary containers, keep darkColorScheme's
 * defaults. The error roles are written inline rather than as named constants.
 */
private val DarkScheme: ColorScheme = darkColorScheme(
    primary = Color(darkPrimary),
    onPrimary = Color(darkOnPrimary),
    primaryContainer = Color(darkPrimaryContainer),
    onPrimaryContainer = Color(darkOnPrimaryContainer),
    secondary = Color(darkSecondary),
    onSecondary = Color(darkOnSecondary),
    secondaryContainer = Color(darkSecondaryContainer),
    onSecondaryContainer = Color(darkOnSecondaryContainer),
    tertiary = Color(darkTertiary),
    background = Color(darkBackground),
    onBackground = Color(darkOnBackground),
    surface = Color(darkSurface),
    onSurface = Color(darkOnSurface),
    surfaceVariant = Color(darkSurfaceVariant),
    onSurfaceVariant = Color(darkOnSurfaceVariant),
    error = Color(0xFFFF7A7AL),
    onError = Color(0xFF3A0A0AL),
    errorContainer = Color(0xFF2A1214L),
    onErrorContainer = Color(0xFFFFD5D5L),
    outline = Color(darkOutline),
    outlineVariant = Color(darkOutlineVariant),
    surfaceContainerLowest = Color(darkSurfaceContainerLowest),
    surfaceContainer = Color(darkSurfaceContainer),
    surfaceContainerHigh = Color(darkSurfaceContainerHigh),
    surfaceContainerHighest = Color(darkSurfaceContainerHighest),
    surfaceContainerLow = Color(darkSurfaceContainerLow),
)

// ── Light palette ──────────────────────────────────────────────────────────
private const val lightPrimary = 0xFF0F766EL
/**
 * Background and surface share one value, as do surfaceVariant and surfaceContainerHighest, and
 * surfaceContainer and surfaceContainerLowest.
 */
private const val lightOnPrimary = 0xFFFFFFFFL
private const val lightPrimaryContainer = 0xFFCFF5ECL
private const val lightOnPrimaryContainer = 0xFF00201AL
private const val lightSecondary = 0xFF4F46E5L
private const val lightOnSecondary = 0xFFFFFFFFL
private const val lightSecondaryContainer = 0xFFE2E4FFL
private const val lightOnSecondaryContainer = 0xFF1A1A4BL
private const val lightTertiary = 0xFFB45309L
private const val lightBackground = 0xFFF6F7F9L
private const val lightOnBackground = 0xFF14171CL
private const val lightSurface = 0xFFF6F7F9L
private const val lightOnSurface = 0xFF14171CL
private const val lightSurfaceVariant = 0xFFE8EBEFL
private const val lightOnSurfaceVariant = 0xFF5B6470L
private const val lightSurfaceContainerLow = 0xFFF9FAFBL
private const val lightSurfaceContainerHighest = 0xFFE8EBEFL
private const val lightSurfaceContainerLowest = 0xFFFFFFFFL
private const val lightSurfaceContainer = 0xFFFFFFFFL
private const val lightSurfaceContainerHigh = 0xFFF1F3F6L
private const val lightOutline = 0xFFC9CED6L
private const val lightOutlineVariant = 0xFFE3E6EAL

/**
 * Unlike DarkScheme, onError is not passed here, so lightColorScheme's default applies to it.
 */
private val LightScheme: ColorScheme = lightColorScheme(
    primary = Color(lightPrimary),
    onPrimary = Color(lightOnPrimary),
    primaryContainer = Color(lightPrimaryContainer),
    onPrimaryContainer = Color(lightOnPrimaryContainer),
    secondary = Color(lightSecondary),
    onSecondary = Color(lightOnSecondary),
    secondaryContainer = Color(lightSecondaryContainer),
    onSecondaryContainer = Color(lightOnSecondaryContainer),
    tertiary = Color(lightTertiary),
    background = Color(lightBackground),
    onBackground = Color(lightOnBackground),
    surface = Color(lightSurface),
    onSurface = Color(lightOnSurface),
    surfaceVariant = Color(lightSurfaceVariant),
    onSurfaceVariant = Color(lightOnSurfaceVariant),
    error = Color(0xFFC62828L),
    errorContainer = Color(0xFFFDECECL),
    onErrorContainer = Color(0xFF5F1010L),
    outline = Color(lightOutline),
    outlineVariant = Color(lightOutlineVariant),
    surfaceContainerLowest = Color(lightSurfaceContainerLowest),
    surfaceContainer = Color(lightSurfaceContainer),
    surfaceContainerHigh = Color(lightSurfaceContainerHigh),
    surfaceContainerHighest = Color(lightSurfaceContainerHighest),
    surfaceContainerLow = Color(lightSurfaceContainerLow),
)

private val base = Typography()
/**
 * Headings, titles and labels copy the default style and change only weight and letter spacing, so
 * their sizes stay Material's. The body styles are new TextStyles that set only size and line
 * height. Roles not listed, such as the display styles, keep Typography's defaults.
 */
private val AppTypography: Typography = Typography(
    headlineMedium = base.headlineMedium.copy(fontWeight = FontWeight.SemiBold, letterSpacing = (-0.5).sp),
    headlineSmall = base.headlineSmall.copy(fontWeight = FontWeight.SemiBold, letterSpacing = (-0.3).sp),
    titleLarge = base.titleLarge.copy(fontWeight = FontWeight.SemiBold, letterSpacing = (-0.2).sp),
    titleMedium = base.titleMedium.copy(fontWeight = FontWeight.SemiBold),
    titleSmall = base.titleSmall.copy(fontWeight = FontWeight.SemiBold),
    bodyLarge = TextStyle(fontSize = 15.sp, lineHeight = 23.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
    bodySmall = TextStyle(fontSize = 12.5.sp, lineHeight = 17.sp),
    labelLarge = base.labelLarge.copy(fontWeight = FontWeight.SemiBold),
    labelMedium = base.labelMedium.copy(fontWeight = FontWeight.Medium),
)

/**
 * Radii grow from 6 to 28 dp across the five slots. Components pick a slot by their Material role,
 * so changing one value restyles every component using that slot.
 */
private val AppShapes: Shapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

/**
 * Readers of this static local are not tracked one by one, so a newly provided value recomposes
 * the whole provided subtree. Here that value changes only when the dark flag does.
 */
val LocalExtra = staticCompositionLocalOf { DarkExtra }

/**
 * Nothing here reads the system setting, so the caller's flag is the only switch between modes.
 */
@Composable
fun OCTheme(
    dark: Boolean,
    content: @Composable () -> Unit,
) {
    val scheme = if (dark) DarkScheme else LightScheme
    MaterialTheme(
        colorScheme = scheme,
        shapes = AppShapes,
        typography = AppTypography,
    ) {
        // This provider sits inside MaterialTheme, so content sees both. For example, dark = false
        // yields LightScheme with LightExtra, and OC.extra.add resolves to LightExtra.add.
        CompositionLocalProvider(
            LocalExtra provides if (dark) DarkExtra else LightExtra,
            content = content,
        )
    }
}
