/*
 * Draws a six-row keyboard on a canvas and turns touches into key reports for a listener.
 * buildLayout builds the rows once, at construction. onLayout turns each key's weight into a
 * rectangle, and both onDraw and hit-testing read those rectangles. onTouchEvent records the key
 * under each finger when it goes down and calls fire only if that finger lifts inside the same
 * key. fire either toggles a latched modifier flag or reports the key with the current flags and
 * then clears them. Every key rectangle is empty until the first layout pass, so no touch can hit
 * a key before then.
 */
package org.alvevex.kdeconnect.Plugins.RemoteDisplayPlugin

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import java.util.HashMap

/**
 * Minimal on-screen keyboard, drawn by hand (no input method, no local focus). Key presses are
 * reported through [OnKey]. Modifier keys (Ctrl/Alt/Win/Shift) latch and apply to the next key,
 * OS-keyboard style.
 */
class TklKeyboardView(context: Context) : View(context) {

    /**
     * The modifier flags passed here are the latched state at the moment of the press, before fire
     * clears them.
     */
    interface OnKey {
        fun onKey(out: String?, special: Int, ctrl: Boolean, alt: Boolean, shift: Boolean, meta: Boolean)
    }

    private enum class Mod { CTRL, ALT, SHIFT, META }

    /**
     * Each key acts in one of three ways: it carries text in out, a special code, or a modifier.
     * fire checks modifier first, then builds the text from out and reports special alongside it.
     */
    private class Key(
        val label: String,
        val out: String? = null,
        val shiftLabel: String? = null,
        val shiftOut: String? = null,
        val special: Int = SP_NONE,
        val modifier: Mod? = null,
        val weight: Float = 1f
    ) {
        /**
         * Starts empty and is replaced on every onLayout, so hit-testing and drawing always use
         * the latest geometry.
         */
        var rect = RectF()
    }

    companion object {
        // Special key codes reported through OnKey.
        private const val SP_NONE = 0
        private const val SP_BACKSPACE = 1
        private const val SP_TAB = 2
        private const val SP_LEFT = 4
        private const val SP_UP = 5
        private const val SP_RIGHT = 6
        private const val SP_DOWN = 7
        private const val SP_ENTER = 12
        private const val SP_DELETE = 13
        private const val SP_ESCAPE = 14
        /**
         * Function keys are numbered from here, so Fn maps to SP_FN + (n - 1); for example, F12 is
         * 21 + 11 = 32.
         */
        private const val SP_FN = 21 // F1; F2..F12 follow consecutively
    }

    private val density = resources.displayMetrics.density
    /**
     * These one-shot flags are shared by every key with the same modifier, so both Shift keys
     * toggle and light the same flag.
     */
    private var ctrl = false
    private var alt = false
    private var shift = false
    private var meta = false

    var onKey: OnKey? = null

    private val rows: List<List<Key>>
    /**
     * Each finger gets its own entry, so several keys can be held at once; entries are added on
     * down, removed on up and cleared on cancel.
     */
    private val pressed = HashMap<Int, Key>() // pointerId -> key

    private val keyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF2A2D3A.toInt() }
    private val keyPressedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF5B67CA.toInt() }
    private val keyLatchedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF3D4468.toInt() }
    private val backgroundPaint = Paint().apply { color = 0xF01A1C25.toInt() }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt(); textAlign = Paint.Align.CENTER
    }
    private val subLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x99FFFFFF.toInt(); textAlign = Paint.Align.CENTER
    }

    /** Preferred height for the hosting container. */
    val preferredHeight: Int get() = (300 * resources.displayMetrics.density).toInt()

    init {
        rows = buildLayout()
    }

    // ---- Layout definition ----

    private fun k(label: String, out: String, shiftLabel: String? = null, shiftOut: String? = null) =
        Key(label, out, shiftLabel, shiftOut)

    /**
     * Weights only matter relative to the other keys in the same row, because onLayout divides
     * each row's free width by that row's total weight.
     */
    private fun buildLayout(): List<List<Key>> {
        val fnRow = listOf(
            Key("Esc", special = SP_ESCAPE),
            Key("F1", special = SP_FN + 0), Key("F2", special = SP_FN + 1),
            Key("F3", special = SP_FN + 2), Key("F4", special = SP_FN + 3),
            Key("F5", special = SP_FN + 4), Key("F6", special = SP_FN + 5),
            Key("F7", special = SP_FN + 6), Key("F8", special = SP_FN + 7),
            Key("F9", special = SP_FN + 8), Key("F10", special = SP_FN + 9),
            Key("F11", special = SP_FN + 10), Key("F12", special = SP_FN + 11),
            Key("Del", special = SP_DELETE)
        )
        val numRow = listOf(
            k("`", "`", "~", "~"), k("1", "1", "!", "!"), k("2", "2", "@", "@"),
            k("3", "3", "#", "#"), k("4", "4", "$", "$"), k("5", "5", "%", "%"),
            k("6", "6", "^", "^"), k("7", "7", "&", "&"), k("8", "8", "*", "*"),
            k("9", "9", "(", "("), k("0", "0", ")", ")"), k("-", "-", "_", "_"),
            k("=", "=", "+", "+"), Key("Bksp", special = SP_BACKSPACE, weight = 1.6f)
        )
        val qRow = listOf(
            Key("Tab", special = SP_TAB, weight = 1.4f),
            k("q", "q"), k("w", "w"), k("e", "e"), k("r", "r"),
            k("t", "t"), k("y", "y"), k("u", "u"), k("i", "i"),
            k("o", "o"), k("p", "p"), k("[", "[", "{", "{"),
            k("]", "]", "}", "}"), k("\\", "\\", "|", "|")
        )
        val aRow = listOf(
            Key("Shift", modifier = Mod.SHIFT, weight = 1.7f),
            k("a", "a"), k("s", "s"), k("d", "d"), k("f", "f"),
            k("g", "g"), k("h", "h"), k("j", "j"), k("k", "k"),
            k("l", "l"), k(";", ";", ":", ":"), k("'", "'", "\"", "\""),
            Key("Enter", special = SP_ENTER, weight = 1.9f)
        )
        val zRow = listOf(
            Key("Shift", modifier = Mod.SHIFT, weight = 2.2f),
            k("z", "z"), k("x", "x"), k("c", "c"), k("v", "v"),
            k("b", "b"), k("n", "n"), k("m", "m"),
            k(",", ",", "<", "<"), k(".", ".", ">", ">"), k("/", "/", "?", "?"),
            Key("↑", special = SP_UP),
            Key("Shift", modifier = Mod.SHIFT, weight = 1.4f)
        )
        val bottomRow = listOf(
            Key("Ctrl", modifier = Mod.CTRL, weight = 1.4f),
            Key("Win", modifier = Mod.META, weight = 1.2f),
            Key("Alt", modifier = Mod.ALT, weight = 1.2f),
            Key("Space", out = " ", weight = 5f),
            Key("Alt", modifier = Mod.ALT, weight = 1.2f),
            Key("Ctrl", modifier = Mod.CTRL, weight = 1.2f),
            Key("←", special = SP_LEFT),
            Key("↓", special = SP_DOWN),
            Key("→", special = SP_RIGHT)
        )
        return listOf(fnRow, numRow, qRow, aRow, zRow, bottomRow)
    }

    // ---- Geometry ----

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        val gap = 3f * density
        // Six rows share the height, with one gap above each row and one below the last. With a
        // height of 300 and a gap of 3, each row is 297 / 6 - 3 = 46.5 tall.
        val rowHeight = (height - gap) / rows.size - gap
        var y = gap
        for (row in rows) {
            val totalWeight = row.sumOf { it.weight.toDouble() }.toFloat()
            // A row of n keys has n + 1 gaps. For numRow, 13 keys of weight 1 plus Bksp at 1.6
            // give a total weight of 14.6. At a width of 1000 and a gap of 3, unit = (1000 - 45) /
            // 14.6 ≈ 65.4, so Bksp is about 104.7 wide.
            val unit = (width - gap * (row.size + 1)) / totalWeight
            var x = gap
            for (key in row) {
                val w = unit * key.weight
                key.rect = RectF(x, y, x + w, y + rowHeight)
                x += w + gap
            }
            y += rowHeight + gap
        }
        // The label follows the row height but is capped at 17dp, so tall rows do not get
        // oversized text.
        val labelSize = minOf(rowHeight * 0.38f, 17f * density)
        labelPaint.textSize = labelSize
        subLabelPaint.textSize = labelSize * 0.72f
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), backgroundPaint)
        val radius = 6f * density
        // Converted to a set because two fingers can hold the same key; the set is built once per
        // frame for the membership checks below.
        val activePressed = pressed.values.toSet()
        for (row in rows) {
            for (key in row) {
                val latched = when (key.modifier) {
                    Mod.CTRL -> ctrl; Mod.ALT -> alt; Mod.SHIFT -> shift; Mod.META -> meta; null -> false
                }
                val paint = when {
                    activePressed.contains(key) -> keyPressedPaint
                    latched -> keyLatchedPaint
                    else -> keyPaint
                }
                canvas.drawRoundRect(key.rect, radius, radius, paint)
                val cx = key.rect.centerX()
                // ascent is negative, so subtracting half of descent + ascent moves the baseline
                // down far enough to centre the glyphs on the key.
                val cy = key.rect.centerY() - (labelPaint.descent() + labelPaint.ascent()) / 2
                if (key.shiftLabel != null) {
                    // Dual-glyph key: shifted glyph on top, base below
                    canvas.drawText(key.shiftLabel, cx, cy - labelPaint.textSize * 0.42f, subLabelPaint)
                    canvas.drawText(key.label, cx, cy + labelPaint.textSize * 0.5f, labelPaint)
                } else {
                    // While Shift is latched, single-letter keys show their uppercase form,
                    // matching the text that fire will send.
                    val text = if (shift && key.out != null && key.out.length == 1 && key.out[0].isLetter())
                        key.label.uppercase() else key.label
                    canvas.drawText(text, cx, cy, labelPaint)
                }
            }
        }
    }

    // ---- Input ----

    private fun keyAt(x: Float, y: Float): Key? {
        // Returns the first key containing the point, in row order; touches in the gaps between
        // keys return null.
        for (row in rows) for (key in row) if (key.rect.contains(x, y)) return key
        return null
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val idx = event.actionIndex
                // A down outside every key is still consumed but is not tracked, so the matching
                // up does nothing.
                val key = keyAt(event.getX(idx), event.getY(idx)) ?: return true
                pressed[event.getPointerId(idx)] = key
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                val idx = event.actionIndex
                val key = pressed.remove(event.getPointerId(idx))
                // The key fires only if the finger lifts inside the key it went down on; sliding
                // off a key drops the press without firing.
                if (key != null && key.rect.contains(event.getX(idx), event.getY(idx))) fire(key)
                invalidate()
            }
            // A cancelled gesture forgets every held key and fires nothing.
            MotionEvent.ACTION_CANCEL -> { pressed.clear(); invalidate() }
        }
        // Returning true for every action keeps this view receiving the rest of each gesture,
        // including pointer-up events.
        return true
    }

    private fun fire(key: Key) {
        // A modifier key only toggles its flag, so tapping it twice unlatches it, and no listener
        // call is made.
        key.modifier?.let {
            when (it) {
                Mod.CTRL -> ctrl = !ctrl; Mod.ALT -> alt = !alt
                Mod.SHIFT -> shift = !shift; Mod.META -> meta = !meta
            }
            invalidate()
            return
        }
        // The shifted text wins over the uppercase rule, so Shift with "1" gives "!" and Shift
        // with "q" gives "Q". Special keys have no out and report null text along with their code.
        val out = when {
            key.out == null -> null
            shift && key.shiftOut != null -> key.shiftOut
            shift && key.out.length == 1 && key.out[0].isLetter() -> key.out.uppercase()
            else -> key.out
        }
        // The listener gets the flags as they were when the key was pressed; they are cleared only
        // after this call returns.
        onKey?.onKey(out, key.special, ctrl, alt, shift, meta)
        // The modifiers are one-shot: any non-modifier key clears all of them, and the view
        // redraws only if a flag was actually set.
        if (ctrl || alt || shift || meta) {
            ctrl = false; alt = false; shift = false; meta = false
            invalidate()
        }
    }
}
