/*
 * Extension functions on Context that build small reusable views (count badges, cards, pills,
 * header rows, tappable link rows) and show platform AlertDialogs for confirming, entering text
 * and choosing one option. All three dialog helpers use dialogTheme. They report results only
 * through the callbacks passed in. quickLink reuses badge to show its count.
 */
package app.helm.ui

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import app.helm.R

/**
 * Counts above 99 are capped on screen, so 150 shows "99+", while contentDescription still reads
 * the exact "150 new".
 */
fun Context.badge(n: Int): View = text(if (n > 99) "99+" else "$n", T.SMALL_STRONG, C.abyss).apply {
    gravity = Gravity.CENTER
    minWidth = dp(22); minHeight = dp(22); setPadding(dp(6), 0, dp(6), 0)
    // A radius of 11 is half the 22dp minimum size, so a one-digit badge draws as a circle.
    background = rounded(C.lamp, dpf(this@badge, 11))
    contentDescription = "$n new"
}

fun Context.card() = col(this).apply {
    background = rounded(C.hull, dpf(this@card, 18))
    setPadding(dp(16), dp(14), dp(16), dp(14))
}

fun Context.pill(label: String, color: Int = C.mist, fill: Int = C.deck): View =
    text(label, T.SMALL_STRONG, color).apply {
        setPadding(dp(10), dp(3), dp(10), dp(3))
        background = rounded(fill, dpf(this@pill, 12))
    }

/** Header row: title plus fixed-size action buttons. */
fun Context.tabHeader(title: String, vararg buttons: View): LinearLayout = row(this).apply {
    setPadding(0, dp(4), 0, dp(10))
    // The title has zero width and weight 1f, so it takes the space left over after the fixed-size
    // buttons.
    put(this@tabHeader.text(title, T.TITLE), 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
    buttons.forEach { put(it, this@tabHeader.dp(48), this@tabHeader.dp(48)) }   // 48dp touch targets
}

fun Context.copyText(label: String, value: String) {
    // If getSystemService returns null, no clip is set.
    getSystemService(android.content.ClipboardManager::class.java)
        ?.setPrimaryClip(android.content.ClipData.newPlainText(label, value))
    Toast.makeText(this, "$label copied", Toast.LENGTH_SHORT).show()
}

/** Confirmation dialog with a Cancel button. */
fun Context.confirm(title: String, message: String, yes: String, onYes: () -> Unit) {
    android.app.AlertDialog.Builder(this, dialogTheme()).setTitle(title).setMessage(message)
        .setPositiveButton(yes) { _, _ -> onYes() }.setNegativeButton("Cancel", null).show()
}

/** Text input dialog; the trimmed text goes to onYes. */
fun Context.ask(title: String, hint: String, initial: String = "",
                yes: String = "Save", multiline: Boolean = false, onYes: (String) -> Unit) {
    val field = EditText(this).apply {
        // setSelection runs after setText so the cursor lands after the initial text.
        setText(initial); setHint(hint); setSelection(text.length)
        // The flags combine with bitwise or. When multiline is false, or-ing 0 leaves the flags
        // unchanged.
        inputType = InputType.TYPE_CLASS_TEXT or
            (if (multiline) InputType.TYPE_TEXT_FLAG_MULTI_LINE else 0) or
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
    }
    // The frame's padding insets the field from the dialog edges.
    val box = FrameLayout(this).apply {
        setPadding(dp(20), dp(8), dp(20), 0)
        addView(field)
    }
    android.app.AlertDialog.Builder(this, dialogTheme()).setTitle(title).setView(box)
        .setPositiveButton(yes) { _, _ -> onYes(field.text.toString().trim()) }
        .setNegativeButton("Cancel", null).show()
    field.requestFocus()
}

/** Single-choice picker. */
fun Context.choose(title: String, options: List<String>, onPick: (Int) -> Unit) {
    // onPick gets the index into options, not the label.
    android.app.AlertDialog.Builder(this, dialogTheme()).setTitle(title)
        .setItems(options.toTypedArray()) { _, i -> onPick(i) }.show()
}

/** Trailing chevron icon. */
fun Context.chevron(): View = icon(R.drawable.ic_chevron, C.mist, null, 18)

/** Compact tappable row with a label and an optional count badge. */
fun Context.quickLink(label: String, count: Int, onClick: () -> Unit): View =
    row(this).apply {
        setPadding(dp(14), 0, dp(10), 0); minimumHeight = dp(44)
        background = pressable(rounded(C.hull, dpf(this@quickLink, 22)), dpf(this@quickLink, 22))
        setOnClickListener { onClick() }
        // With count 3 this reads "label, 3". A zero count reads the label alone.
        contentDescription = if (count > 0) "$label, $count" else label
        put(this@quickLink.text(label, T.SMALL_STRONG), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The badge is added only for positive counts, with 8dp spacing after the label.
        if (count > 0) put(badge(count), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, start = this@quickLink.dp(8))
    }

/** Theme used for the app's dialogs. */
fun Context.dialogTheme(): Int = android.R.style.Theme_Material_Dialog_Alert
