package app.helm.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

/*
 * The view helpers every screen builds with. Most come twice: as a Context extension
 * (`act.text(…)`) and as a plain function taking the Context first (`text(act, …)`); the plain
 * twin carries a @JvmName because both compile to the same static signature. Every builder makes
 * one view, and `put` adds exactly one child, so callers can index children afterwards.
 */

// ---- units ----

/** [v] dp in whole pixels. */
fun dp(c: Context, v: Int): Int = Math.round(v * c.resources.displayMetrics.density)
@JvmName("dpOf") fun Context.dp(v: Int): Int = dp(this, v)
fun View.dp(v: Int): Int = dp(context, v)

/** [v] dp in pixels, for strokes, text sizes and corner radii. */
fun dpf(c: Context, v: Number): Float = v.toFloat() * c.resources.displayMetrics.density
@JvmName("dpfOf") fun Context.dpf(v: Number): Float = dpf(this, v)

// ---- text ----

/** Applies a type token: face, size, tracking and line height, in foam. */
fun TextView.style(t: T) {
    typeface = t.face()
    setTextSize(TypedValue.COMPLEX_UNIT_SP, t.sp)
    letterSpacing = t.tracking
    setLineSpacing(0f, t.lineSp / t.sp)
    setTextColor(C.foam)
}
@JvmName("styleOf") fun style(v: TextView, t: T) = v.style(t)

/** A styled label; [maxLines] above 0 caps it with an ellipsis, 0 means no limit. */
fun Context.text(s: CharSequence, t: T = T.BODY, color: Int = C.foam, maxLines: Int = 0): TextView =
    TextView(this).apply {
        style(t); setTextColor(color); text = s
        if (maxLines > 0) { this.maxLines = maxLines; ellipsize = TextUtils.TruncateAt.END }
    }
@JvmName("textOf")
fun text(c: Context, s: CharSequence, t: T = T.BODY, color: Int = C.foam, maxLines: Int = 0) = c.text(s, t, color, maxLines)

/** Section label; it carries its own spacing because callers put it with no margin. */
fun Context.sectionTitle(s: String): TextView = text(s, T.SMALL_STRONG, C.mist).apply {
    setPadding(0, dp(24), 0, dp(8))
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isAccessibilityHeading = true
}
@JvmName("sectionTitleOf") fun sectionTitle(c: Context, s: String) = c.sectionTitle(s)

// ---- layout ----

fun Context.col(): LinearLayout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
@JvmName("colOf") fun col(c: Context) = c.col()

fun Context.row(): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
}
@JvmName("rowOf") fun row(c: Context) = c.row()

/**
 * Adds [v] as one child. Width, height and weight come positionally or as w/h/weight (lp/lh/lw);
 * the screens name margins in several vocabularies, and each side sums its aliases.
 * [start] and [end] are the gaps before and after an item in a row.
 */
fun LinearLayout.put(
    v: View, w: Int = MATCH_PARENT, h: Int = WRAP_CONTENT, weight: Float = 0f, top: Int = 0, bottom: Int = 0,
    left: Int = 0, right: Int = 0, start: Int = 0, end: Int = 0,
    topMargin: Int = 0, bottomMargin: Int = 0, leftMargin: Int = 0, rightMargin: Int = 0,
    mt: Int = 0, mb: Int = 0, ml: Int = 0, mr: Int = 0, topM: Int = 0, marT: Int = 0, marB: Int = 0, marR: Int = 0,
    lp: Int? = null, lh: Int? = null, lw: Float? = null,
) {
    val params = LinearLayout.LayoutParams(lp ?: w, lh ?: h, lw ?: weight)
    params.setMargins(left + leftMargin + ml, top + topMargin + mt + topM + marT,
        right + rightMargin + mr + marR, bottom + bottomMargin + mb + marB)
    // A start or end margin overrides left or right once resolved, so it is set only when given.
    if (start != 0) params.marginStart = start
    if (end != 0) params.marginEnd = end
    addView(v, params)
}
fun put(parent: LinearLayout, v: View, w: Int = MATCH_PARENT, h: Int = WRAP_CONTENT, weight: Float = 0f) = parent.put(v, w, h, weight)

/** A full-width 1px divider. */
fun LinearLayout.hairline() =
    addView(View(context).apply { setBackgroundColor(C.rigging) }, LinearLayout.LayoutParams(MATCH_PARENT, 1))

// ---- drawables ----

/** A rounded fill, with a stroke only when [stroke] is given and [strokeWidth] is above 0. */
fun rounded(fill: Int, radius: Float, stroke: Int? = null, strokeWidth: Int = 0): Drawable =
    GradientDrawable().apply {
        setColor(fill); cornerRadius = radius
        if (stroke != null && strokeWidth > 0) setStroke(strokeWidth, stroke)
    }

/** Press feedback over [base]; with no base it stays transparent until pressed. */
fun pressable(base: Drawable?, radius: Float): Drawable =
    RippleDrawable(ColorStateList.valueOf(C.ripple), base, rounded(Color.WHITE, radius))

// ---- icons and small marks ----

/** A tinted icon of [sizeDp], also when added with WRAP_CONTENT; no description hides it from accessibility. */
fun Context.icon(res: Int, tint: Int, desc: String?, sizeDp: Int = 24): ImageView = ImageView(this).apply {
    setImageResource(res); imageTintList = ColorStateList.valueOf(tint)
    adjustViewBounds = true; maxWidth = dp(sizeDp); maxHeight = dp(sizeDp)
    contentDescription = desc
    if (desc == null) importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
}

/** A pressable icon; the caller sizes it (48dp), and the glyph sits centred at about 24dp. */
fun Context.iconButton(res: Int, tint: Int, desc: String, onClick: () -> Unit): ImageView = ImageView(this).apply {
    setImageResource(res); imageTintList = ColorStateList.valueOf(tint)
    setPadding(dp(12), dp(12), dp(12), dp(12))
    background = pressable(null, dpf(24))
    contentDescription = desc
    setOnClickListener { onClick() }
}
@JvmName("iconButtonOf")
fun iconButton(c: Context, res: Int, tint: Int, desc: String, onClick: () -> Unit) = c.iconButton(res, tint, desc, onClick)

/** A decorative filled circle that measures itself at [sizeDp]. */
fun Context.dot(color: Int, sizeDp: Int = 8): View = object : View(this) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).also { it.color = color }
    init { importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }
    override fun onMeasure(w: Int, h: Int) = setMeasuredDimension(dp(sizeDp), dp(sizeDp))
    override fun onDraw(cv: Canvas) = cv.drawCircle(width / 2f, height / 2f, minOf(width, height) / 2f, paint)
}
@JvmName("dotOf") fun dot(c: Context, color: Int, sizeDp: Int = 8) = c.dot(color, sizeDp)

// ---- buttons ----

private fun Context.button(label: String, color: Int, fill: Drawable, onClick: () -> Unit): TextView =
    text(label, T.BODY_STRONG, color).apply {
        gravity = Gravity.CENTER; minHeight = dp(48); setPadding(dp(20), 0, dp(20), 0)
        background = pressable(fill, dpf(24))
        setOnClickListener { onClick() }
    }

/** The main action: dark label on lamp. */
fun Context.primaryButton(label: String, onClick: () -> Unit): TextView =
    button(label, C.abyss, rounded(C.lamp, dpf(24)), onClick)
@JvmName("primaryButtonOf")
fun primaryButton(c: Context, label: String, onClick: () -> Unit) = c.primaryButton(label, onClick)

/** A secondary action: foam label on deck with a rigging outline. */
fun Context.quietButton(label: String, onClick: () -> Unit): TextView =
    button(label, C.foam, rounded(C.deck, dpf(24), C.rigging, dp(1)), onClick)
@JvmName("quietButtonOf")
fun quietButton(c: Context, label: String, onClick: () -> Unit) = c.quietButton(label, onClick)

// ---- inputs ----

/**
 * A labelled text box: child 0 is the label, child 1 the EditText. [onChange] gets the full text
 * after every edit.
 */
fun Context.field(label: String, value: String, hint: String,
                  inputType: Int = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                  onChange: (String) -> Unit): LinearLayout = col().apply {
    put(text(label, T.SMALL_STRONG, C.mist))
    put(EditText(context).apply {
        style(T.BODY); setHintTextColor(C.mist); this.hint = hint; this.inputType = inputType
        setText(value)
        background = rounded(C.hull, dpf(12), C.rigging, dp(1))
        setPadding(dp(14), dp(12), dp(14), dp(12)); minHeight = dp(48)
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = onChange(s.toString())
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }, top = dp(6))
}
@JvmName("fieldOf")
fun field(c: Context, label: String, value: String, hint: String,
          inputType: Int = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
          onChange: (String) -> Unit) = c.field(label, value, hint, inputType, onChange)

/** A switch; [onChange] runs only on the user's changes, since the state is set before the listener. */
fun Context.toggle(on: Boolean, enabled: Boolean = true, label: String = "", onChange: (Boolean) -> Unit): Switch =
    Switch(this).apply {
        isChecked = on; isEnabled = enabled; contentDescription = label
        setOnCheckedChangeListener { _, now -> onChange(now) }
    }

/** Wrapping single-choice pills; the one equal to [selected] is lit, a tap picks its label. */
fun chips(c: Context, options: List<String>, selected: String, onPick: (String) -> Unit): View =
    FlowLayout(c, dp(c, 8)).apply {
        for (o in options) addView(c.text(o, T.SMALL_STRONG, if (o == selected) C.abyss else C.foam).apply {
            gravity = Gravity.CENTER; minHeight = dp(36); setPadding(dp(14), 0, dp(14), 0)
            background = pressable(rounded(if (o == selected) C.lamp else C.deck, dpf(c, 18)), dpf(c, 18))
            isSelected = o == selected
            setOnClickListener { onPick(o) }
        })
    }

/** A segmented control of equal parts; [selected] is lit, a tap picks its index. */
fun Context.segments(labels: List<String>, selected: Int, onPick: (Int) -> Unit): View = row().apply {
    background = rounded(C.hull, dpf(20)); setPadding(dp(3), dp(3), dp(3), dp(3))
    labels.forEachIndexed { i, l ->
        put(text(l, T.SMALL_STRONG, if (i == selected) C.abyss else C.mist, 1).apply {
            gravity = Gravity.CENTER; minHeight = dp(36); setPadding(dp(8), 0, dp(8), 0)
            background = if (i == selected) rounded(C.lamp, dpf(18)) else pressable(null, dpf(18))
            isSelected = i == selected
            setOnClickListener { onPick(i) }
        }, 0, WRAP_CONTENT, 1f)
    }
}
@JvmName("segmentsOf")
fun segments(c: Context, labels: List<String>, selected: Int, onPick: (Int) -> Unit) = c.segments(labels, selected, onPick)

// ---- rows ----

/**
 * A list row: [leading] view, title over sub, then [tag] and [trailing]. The screens also call the
 * slots lead/dot, pill and trail, and the title colour color. With [onClick] (or onTap) the row is
 * pressable; otherwise its own children handle taps.
 */
fun Context.listRow(
    title: String, sub: String = "", leading: View? = null, trailing: View? = null,
    lead: View? = null, dot: View? = null, trail: View? = null, tag: View? = null, pill: View? = null,
    titleColor: Int? = null, color: Int? = null, onTap: (() -> Unit)? = null, onClick: (() -> Unit)? = null,
): View = row().apply {
    minimumHeight = dp(56); setPadding(0, dp(8), 0, dp(8))
    (leading ?: lead ?: dot)?.let { put(it, WRAP_CONTENT, WRAP_CONTENT, end = dp(12)) }
    put(col().apply {
        put(text(title, T.BODY, titleColor ?: color ?: C.foam, 2))
        if (sub.isNotBlank()) put(text(sub, T.SMALL, C.mist, 2), top = dp(2))
    }, 0, WRAP_CONTENT, 1f)
    (tag ?: pill)?.let { put(it, WRAP_CONTENT, WRAP_CONTENT, start = dp(8)) }
    (trailing ?: trail)?.let { put(it, WRAP_CONTENT, WRAP_CONTENT, start = dp(8)) }
    val click = onClick ?: onTap
    if (click != null) {
        background = pressable(null, dpf(12))
        setOnClickListener { click() }
        contentDescription = if (sub.isBlank()) title else "$title. $sub"
    }
}
@JvmName("listRowOf")
fun listRow(c: Context, title: String, sub: String = "", leading: View? = null, trailing: View? = null,
            lead: View? = null, onClick: (() -> Unit)? = null) = c.listRow(title, sub, leading ?: lead, trailing, onClick = onClick)

// ---- dialogs ----

/** [ask] under the other names screens give its button label (ok, okText, …) and initial text (value). */
fun Context.ask(title: String, hint: String, initial: String = "", yes: String = "Save", multiline: Boolean = false,
                ok: String? = null, okText: String? = null, confirm: String? = null, action: String? = null,
                actionLabel: String? = null, button: String? = null, value: String? = null, onYes: (String) -> Unit) =
    ask(title, hint, value ?: initial, ok ?: okText ?: confirm ?: action ?: actionLabel ?: button ?: yes, multiline, onYes)

// ---- plain twins of Nav.kt's extensions ----

fun card(c: Context) = c.card()
fun chevron(c: Context) = c.chevron()
fun badge(c: Context, n: Int) = c.badge(n)
fun tabHeader(c: Context, title: String, vararg buttons: View) = c.tabHeader(title, *buttons)
fun quickLink(c: Context, label: String, count: Int, onClick: () -> Unit) = c.quickLink(label, count, onClick)
fun copyText(c: Context, label: String, value: String) = c.copyText(label, value)
fun confirm(c: Context, title: String, message: String, yes: String, onYes: () -> Unit) = c.confirm(title, message, yes, onYes)
fun choose(c: Context, title: String, options: List<String>, onPick: (Int) -> Unit) = c.choose(title, options, onPick)
fun dialogTheme(c: Context) = c.dialogTheme()
