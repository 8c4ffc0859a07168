// Stands in for the MaskedEditText library (package br.com.sapereaude.maskedEditText), which cannot
// be had here: app:mask shapes the typed text ('#' takes one typed character) and rawText gives the
// typed characters without the mask's own.
package br.com.sapereaude.maskedEditText

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.norsaria.aman_android.R

class MaskedEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    private val mask: String?
    // The characters a '#' takes: digits unless app:allowed_chars says otherwise.
    private val allowedChars: String?
    private var formatting = false

    val rawText: String
        get() = if (mask == null) text.toString() else unmask(text.toString())

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.MaskedEditText)
        mask = a.getString(R.styleable.MaskedEditText_mask)
        allowedChars = a.getString(R.styleable.MaskedEditText_allowed_chars)
        a.recycle()
        if (mask != null) addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (formatting) return
                val masked = format(unmask(s.toString()))
                if (masked == s.toString()) return
                formatting = true
                s.replace(0, s.length, masked)
                setSelection(s.length)
                formatting = false
            }
        })
    }

    // Walks the text along the mask: a character equal to the mask's own at that place is the
    // mask's; any other allowed character fills the next '#'.
    private fun unmask(text: String): String {
        val mask = mask!!
        val raw = StringBuilder()
        var j = 0
        for (c in text) {
            if (j < mask.length && mask[j] != '#' && c == mask[j]) {
                j++
                continue
            }
            if (allowedChars?.contains(c) ?: c.isDigit()) {
                while (j < mask.length && mask[j] != '#') j++
                if (j < mask.length) {
                    raw.append(c)
                    j++
                }
            }
        }
        return raw.toString()
    }

    // The mask's own characters show up to the last typed character.
    private fun format(raw: String): String {
        val out = StringBuilder()
        var k = 0
        for (m in mask!!) {
            if (k == raw.length) break
            out.append(if (m == '#') raw[k++] else m)
        }
        return out.toString()
    }
}
