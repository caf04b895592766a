/*
 * Shows every known feature flag grouped by category, plus overrides whose names no known flag
 * declares, and lets the user search, filter and edit them. All overrides live in one string under
 * the "flags" preference key. render reparses that string with FlagOverrides.parse and rebuilds
 * the whole list on each call. Every edit path (the switch, the value dialog, the add dialog, the
 * raw editor and reset-all) ends in save, which writes the string, posts a render and shows a
 * snackbar. The search text and the All/Modified chip are the only view state, and changing either
 * one also calls render.
 */
package io.github.vallevio.aanext

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class FlagsActivity : SettingsScreen() {
    /**
     * Flattened row model built either from a FeatureFlag or from a bare override name. Custom
     * rows use the name as the title, have null description and null default, and take their type
     * from the stored value via FlagOverrides.typeOf.
     */
    private data class Entry(
        val name: String,
        val title: String,
        val description: String?,
        val type: FlagType,
        val default: String?,
    )

    /**
     * The lateinit views are all assigned in onCreate. resetRow is assigned inside manage, so any
     * render before manage runs would throw.
     */
    private lateinit var toolbar: MaterialToolbar
    private lateinit var query: TextInputEditText
    private lateinit var list: LinearLayout
    private lateinit var empty: TextView
    private lateinit var status: TextView
    private lateinit var resetRow: View
    /**
     * Current search text. When it is blank, matches accepts everything.
     */
    private var needle = ""
    /**
     * True while the "Modified" chip is selected. render then keeps only known flags that have a
     * key in the overrides map.
     */
    private var modifiedOnly = false

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // These hold theme attribute ids, not resolved colors, and are set before prepare and
        // before the manage section builds its rows.
        rowContainer = com.google.android.material.R.attr.colorPrimaryContainer
        rowOnContainer = com.google.android.material.R.attr.colorOnPrimaryContainer
        setContentView(R.layout.activity_category)
        prepare(R.id.content, R.id.actions)
        toolbar = findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.title = getString(R.string.flags_title)
        // Views are appended to content in call order: header, search field, chips, status line,
        // managed note, flag list and empty text, then the manage section.
        header()
        search()
        filters()
        status = TextView(this).apply {
            setPadding(20.dp, 12.dp, 20.dp, 0)
            setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_LabelLarge)
        }
        content.addView(status)
        content.addView(
            TextView(this).apply {
                setText(R.string.flags_managed_note)
                setPadding(20.dp, 6.dp, 20.dp, 4.dp)
                setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_BodySmall)
                setTextColor(
                    MaterialColors.getColor(
                        this,
                        com.google.android.material.R.attr.colorOnSurfaceVariant,
                    ),
                )
            },
        )
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(list)
        empty = TextView(this).apply {
            setText(R.string.flags_empty)
            gravity = Gravity.CENTER
            setPadding(20.dp, 32.dp, 20.dp, 32.dp)
            setTextColor(
                MaterialColors.getColor(
                    this,
                    com.google.android.material.R.attr.colorOnSurfaceVariant,
                ),
            )
            visibility = View.GONE
        }
        content.addView(empty)
        // manage must come before render, because render sets resetRow.visibility and the lateinit
        // field would not be assigned yet.
        manage()
        render()
    }

    private fun header() {
        val view = layoutInflater.inflate(R.layout.item_category_header, content, false)
        view.findViewById<TextView>(R.id.summary).setText(R.string.flags_body)
        content.addView(view)
    }

    private fun search() {
        // The inflated root is the TextInputLayout, and the edit text inside it is what gets the
        // watcher.
        val view = layoutInflater.inflate(R.layout.item_search, content, false) as TextInputLayout
        query = view.findViewById(R.id.query)
        query.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) = Unit

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) = Unit

                // Each keystroke stores the text and rebuilds the entire list. Null text becomes
                // an empty needle, which shows all flags.
                override fun afterTextChanged(text: Editable?) {
                    needle = text?.toString().orEmpty()
                    render()
                }
            },
        )
        content.addView(view)
    }

    private fun filters() {
        // With single selection, the selected list handed to the listener below holds at most one
        // id. A selection is required, so tapping the checked chip leaves it checked and the list
        // always matches a checked chip.
        val group = ChipGroup(this).apply {
            isSingleSelection = true
            isSelectionRequired = true
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).also { it.topMargin = 8.dp }
        }
        val container = MaterialColors.getColor(
            group,
            com.google.android.material.R.attr.colorPrimaryContainer,
        )
        val onContainer = MaterialColors.getColor(
            group,
            com.google.android.material.R.attr.colorOnPrimaryContainer,
        )
        val surface = MaterialColors.getColor(
            group,
            com.google.android.material.R.attr.colorSurfaceVariant,
        )
        val onSurface = MaterialColors.getColor(
            group,
            com.google.android.material.R.attr.colorOnSurfaceVariant,
        )
        // ColorStateList picks the first matching state set. The empty normal set matches any
        // state, so checked must come first or checked chips would take the surface color.
        val checked = intArrayOf(android.R.attr.state_checked)
        val normal = intArrayOf()
        listOf(
            getString(R.string.flags_all) to false,
            getString(R.string.flags_modified) to true,
        ).forEachIndexed { index, (text, modified) ->
            group.addView(
                Chip(this).apply {
                    // A generated id lets group.findViewById find this chip again from the id the
                    // listener receives.
                    id = View.generateViewId()
                    // The tag carries the modifiedOnly value for this chip: false for All, true
                    // for Modified.
                    tag = modified
                    this.text = text
                    isCheckable = true
                    // Index 0 (All) starts checked, which matches the initial modifiedOnly =
                    // false.
                    isChecked = index == 0
                    isCheckedIconVisible = false
                    chipStrokeWidth = 0F
                    chipBackgroundColor = ColorStateList(
                        arrayOf(checked, normal),
                        intArrayOf(container, surface),
                    )
                    setTextColor(
                        ColorStateList(
                            arrayOf(checked, normal),
                            intArrayOf(onContainer, onSurface),
                        ),
                    )
                },
            )
        }
        group.setOnCheckedStateChangeListener { _, selected ->
            val id = selected.firstOrNull() ?: return@setOnCheckedStateChangeListener
            val chip = group.findViewById<Chip>(id) ?: return@setOnCheckedStateChangeListener
            modifiedOnly = chip.tag as Boolean
            render()
        }
        content.addView(group)
    }

    private fun render() {
        // Overrides are reread from prefs on every call, so the list always reflects the latest
        // save.
        val overrides = FlagOverrides.parse(prefs.getString("flags", "").orEmpty())
        list.removeAllViews()
        var visible = 0
        // Groups appear in FlagGroup declaration order. A group is omitted when none of its flags
        // pass both the modified filter and the search.
        FlagGroup.values().forEach { category ->
            val flags = FeatureFlag.all.filter { flag ->
                flag.group == category &&
                    (!modifiedOnly || overrides.containsKey(flag.name)) &&
                    matches(flag.name, flag.title, flag.description, flag.group.label, flag.type.label)
            }
            if (flags.isNotEmpty()) {
                list.addView(
                    groupView(
                        title = category.label,
                        entries = flags.map { it.entry() },
                        overrides = overrides,
                    ),
                )
                visible += flags.size
            }
        }
        // Overrides for names that no known flag declares
        val custom = overrides.keys.filterNot { it in FeatureFlag.byName }.filter { matches(it) }
        if (custom.isNotEmpty()) {
            list.addView(
                groupView(
                    title = getString(R.string.flags_custom),
                    entries = custom.map {
                        // getValue cannot fail here, because every key in custom came from
                        // overrides.keys.
                        Entry(it, it, null, FlagOverrides.typeOf(overrides.getValue(it)), null)
                    },
                    overrides = overrides,
                ),
            )
            visible += custom.size
        }
        // visible counts known and custom rows together. For example, 0 matching flags and 0
        // custom rows shows the empty message.
        empty.visibility = if (visible == 0) View.VISIBLE else View.GONE
        // The status counts all stored overrides, not just the visible ones, so a search never
        // changes it.
        status.text = if (overrides.isEmpty()) {
            getString(R.string.flags_none)
        } else {
            getString(
                R.string.flags_status,
                resources.getQuantityString(
                    R.plurals.flags_count,
                    overrides.size,
                    overrides.size,
                ),
            )
        }
        status.setTextColor(
            MaterialColors.getColor(
                status,
                if (overrides.isEmpty()) {
                    com.google.android.material.R.attr.colorOnSurfaceVariant
                } else {
                    androidx.appcompat.R.attr.colorPrimary
                },
            ),
        )
        // Reset-all is hidden when there is nothing to reset.
        resetRow.visibility = if (overrides.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun FeatureFlag.entry(): Entry = Entry(name, title, description, type, default)

    /**
     * Case-insensitive substring match against any of the given fields, with null fields skipped.
     * For example, a needle of " Dark " is trimmed to "Dark" and matches a title "dark mode". A
     * needle of only spaces counts as blank and matches everything.
     */
    private fun matches(vararg values: String?): Boolean {
        if (needle.isBlank()) return true
        val q = needle.trim()
        return values.any { it?.contains(q, true) == true }
    }

    private fun groupView(
        title: String,
        entries: List<Entry>,
        overrides: Map<String, String>,
    ): View {
        // The view is inflated against list only for layout params and is not attached. The caller
        // adds it.
        val view = layoutInflater.inflate(R.layout.item_section, list, false)
        view.findViewById<TextView>(R.id.header).text = title
        view.findViewById<MaterialCardView>(R.id.card).clipToOutline = true
        val rows = view.findViewById<LinearLayout>(R.id.rows)
        // overrides[it.name] is null when the flag has no override, which flagRow treats as the
        // default state.
        entries.forEach { rows.addView(flagRow(it, overrides[it.name])) }
        return view
    }

    /**
     * Builds one row. value is the raw override string, or null when the flag uses its default.
     */
    private fun flagRow(entry: Entry, value: String?): View {
        val view = layoutInflater.inflate(R.layout.item_flag, list, false)
        view.findViewById<TextView>(R.id.title).text = entry.title
        view.findViewById<TextView>(R.id.name).apply {
            text = entry.name
            // The raw name appears only when it differs from the title, so it is hidden on custom
            // rows, where title equals name.
            visibility = if (entry.title != entry.name) View.VISIBLE else View.GONE
        }
        view.findViewById<TextView>(R.id.description).apply {
            text = entry.description.orEmpty()
            visibility = if (entry.description.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        // A row is invalid only when an override exists and FlagOverrides.accepts rejects it for
        // the entry's type. Rows without an override are never flagged.
        val invalid = value != null && !FlagOverrides.accepts(entry.type, value)
        view.findViewById<TextView>(R.id.badge).apply {
            val container = MaterialColors.getColor(
                view,
                com.google.android.material.R.attr.colorPrimaryContainer,
            )
            val onContainer = MaterialColors.getColor(
                view,
                com.google.android.material.R.attr.colorOnPrimaryContainer,
            )
            val surface = MaterialColors.getColor(
                view,
                com.google.android.material.R.attr.colorSurfaceVariant,
            )
            val onSurface = MaterialColors.getColor(
                view,
                com.google.android.material.R.attr.colorOnSurfaceVariant,
            )
            val error = MaterialColors.getColor(view, androidx.appcompat.R.attr.colorError)
            val onError = MaterialColors.getColor(view, com.google.android.material.R.attr.colorOnError)
            // The badge has three states in priority order: invalid (error colors), overridden
            // (primary container) and default (surface variant).
            when {
                invalid -> {
                    setText(R.string.flags_invalid)
                    backgroundTintList = ColorStateList.valueOf(error)
                    setTextColor(onError)
                }

                value != null -> {
                    setText(R.string.flags_overridden)
                    backgroundTintList = ColorStateList.valueOf(container)
                    setTextColor(onContainer)
                }

                else -> {
                    setText(R.string.flags_default)
                    backgroundTintList = ColorStateList.valueOf(surface)
                    setTextColor(onSurface)
                }
            }
        }
        // The meta line shows type and default when a default exists. Custom overrides without a
        // default show only the type, and a row with neither shows nothing.
        view.findViewById<TextView>(R.id.meta).text = when {
            invalid -> getString(R.string.flags_invalid_value)
            value != null -> if (entry.default != null) {
                getString(R.string.flags_meta, entry.type.label, entry.default)
            } else {
                getString(R.string.flags_meta_custom, entry.type.label)
            }

            entry.default != null -> getString(R.string.flags_meta, entry.type.label, entry.default)
            else -> ""
        }
        if (entry.type == FlagType.BOOLEAN) {
            val toggle = view.findViewById<MaterialSwitch>(R.id.toggle).apply {
                visibility = View.VISIBLE
                // Strict parsing accepts only "true" or "false". Any other override or default, or
                // none at all, leaves the switch off.
                isChecked = (value ?: entry.default)?.toBooleanStrictOrNull() ?: false
                contentDescription = entry.title
                // The listener is attached after isChecked is set, so setting the initial state
                // does not trigger a save.
                setOnCheckedChangeListener { _, checked ->
                    val raw = prefs.getString("flags", "").orEmpty()
                    // When the new state equals the default, the override is removed instead of
                    // stored. For example, with default "false", switching on stores "true" and
                    // switching back off removes the key. Custom rows have no default, so they
                    // always store.
                    val next = if (entry.default != null && checked.toString() == entry.default) {
                        FlagOverrides.remove(raw, entry.name)
                    } else {
                        FlagOverrides.set(raw, entry.name, checked.toString())
                    }
                    save(next)
                }
            }
            // Tapping anywhere on the row flips the switch, which then runs the listener above.
            view.setOnClickListener { toggle.toggle() }
        } else {
            val button = view.findViewById<MaterialButton>(R.id.value).apply {
                visibility = View.VISIBLE
                // The button shows the override, else the default, else an empty label.
                text = value ?: entry.default.orEmpty()
            }
            // value is captured when the row is built. Every save re-renders and rebuilds the
            // rows, so the captured value matches what is stored.
            view.setOnClickListener { edit(entry, value) }
            button.setOnClickListener { edit(entry, value) }
        }
        return view
    }

    /**
     * Opens a single-line editor prefilled with the override, or the default when there is none.
     */
    private fun edit(entry: Entry, value: String?) {
        val input = TextInputEditText(this)
        input.setText(value ?: entry.default.orEmpty())
        input.setSingleLine(true)
        input.inputType = editorInputType(entry.type)
        val layout = TextInputLayout(this)
        layout.hint = getString(R.string.flags_value)
        layout.addView(
            input,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
        val wrap = FrameLayout(this).apply {
            setPadding(24.dp, 8.dp, 24.dp, 0)
            addView(
                layout,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ),
            )
        }
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(entry.title)
            .setView(wrap)
            .setPositiveButton(R.string.flags_save, null)
            .setNegativeButton(android.R.string.cancel, null)
            .apply {
                // Reset is offered only when an override exists to remove.
                if (value != null) setNeutralButton(R.string.flags_reset, null)
            }
            .create()
        // Buttons are wired after showing so an invalid value keeps the dialog open
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Input is trimmed before validation and saving, so " 5 " is checked and stored as
                // "5".
                val next = input.text?.toString()?.trim().orEmpty()
                if (!FlagOverrides.accepts(entry.type, next)) {
                    layout.error = getString(R.string.flags_invalid_value)
                } else {
                    val raw = prefs.getString("flags", "").orEmpty()
                    save(
                        if (entry.default != null && next == entry.default) {
                            FlagOverrides.remove(raw, entry.name)
                        } else {
                            FlagOverrides.set(raw, entry.name, next)
                        },
                    )
                    dialog.dismiss()
                }
            }
            if (value != null) {
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                    // Prefs are reread here rather than using a string captured when the dialog
                    // opened, so the latest stored overrides are the base for the removal.
                    save(FlagOverrides.remove(prefs.getString("flags", "").orEmpty(), entry.name))
                    dialog.dismiss()
                }
            }
        }
        dialog.show()
    }

    /**
     * Adds an override under any name. type tracks the selected chip and controls both the
     * keyboard and the validation on submit.
     */
    private fun addDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_flag, null)
        val nameLayout = view.findViewById<TextInputLayout>(R.id.name_layout)
        val name = view.findViewById<TextInputEditText>(R.id.name)
        val types = view.findViewById<ChipGroup>(R.id.types)
        val valueLayout = view.findViewById<TextInputLayout>(R.id.value_layout)
        val value = view.findViewById<TextInputEditText>(R.id.value)
        var type = FlagType.BOOLEAN
        // When the type switches to boolean and the value field is blank, it is filled with
        // "true". Text that is already there is kept, even if it is not valid for the new type.
        fun applyType(next: FlagType) {
            type = next
            value.inputType = editorInputType(next)
            if (next == FlagType.BOOLEAN && value.text.isNullOrBlank()) {
                value.setText("true")
            }
        }
        // Any chip other than number or text, or no selection at all, falls back to boolean.
        types.setOnCheckedStateChangeListener { _, selected ->
            applyType(
                when (selected.firstOrNull()) {
                    R.id.type_number -> FlagType.DOUBLE
                    R.id.type_text -> FlagType.STRING
                    else -> FlagType.BOOLEAN
                },
            )
        }
        applyType(FlagType.BOOLEAN)
        value.setText("true")
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.flags_add_title)
            .setView(view)
            .setPositiveButton(R.string.flags_add, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val entry = name.text?.toString()?.trim().orEmpty()
                val raw = value.text?.toString()?.trim().orEmpty()
                // The name is validated first, and the value is not checked until the name passes.
                // Each error is cleared once its field passes.
                if (!FlagOverrides.validName(entry)) {
                    nameLayout.error = getString(R.string.flags_name_invalid)
                    return@setOnClickListener
                }
                nameLayout.error = null
                if (!FlagOverrides.accepts(type, raw)) {
                    valueLayout.error = getString(R.string.flags_invalid_value)
                    return@setOnClickListener
                }
                valueLayout.error = null
                // Unlike the row editors, this path never compares against a known flag's default,
                // so the value is stored as typed.
                save(FlagOverrides.set(prefs.getString("flags", "").orEmpty(), entry, raw))
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * Only chooses the keyboard. What gets saved is still decided by FlagOverrides.accepts. STRING
     * and BOOLEAN get plain text without suggestions, and LONG and DOUBLE get a signed decimal
     * number keyboard.
     */
    private fun editorInputType(type: FlagType): Int = when (type) {
        FlagType.STRING -> InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS

        FlagType.LONG -> InputType.TYPE_CLASS_NUMBER or
            InputType.TYPE_NUMBER_FLAG_DECIMAL or
            InputType.TYPE_NUMBER_FLAG_SIGNED

        FlagType.DOUBLE -> InputType.TYPE_CLASS_NUMBER or
            InputType.TYPE_NUMBER_FLAG_DECIMAL or
            InputType.TYPE_NUMBER_FLAG_SIGNED

        FlagType.BOOLEAN -> InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
    }

    /**
     * Edits the whole stored override string in a multi-line monospace field, prefilled with the
     * current value.
     */
    private fun rawDialog() {
        val input = TextInputEditText(this)
        input.setText(prefs.getString("flags", "").orEmpty())
        input.inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_MULTI_LINE or
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        input.minLines = 8
        input.gravity = Gravity.TOP or Gravity.START
        input.typeface = Typeface.MONOSPACE
        val helper = TextView(this).apply {
            setText(R.string.flags_raw_helper)
            setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_BodySmall)
            setTextColor(
                MaterialColors.getColor(
                    this,
                    com.google.android.material.R.attr.colorOnSurfaceVariant,
                ),
            )
            setPadding(0, 0, 0, 8.dp)
        }
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24.dp, 8.dp, 24.dp, 0)
            addView(helper)
            addView(
                TextInputLayout(this@FlagsActivity).apply {
                    addView(
                        input,
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                        ),
                    )
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ),
            )
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.flags_raw)
            .setView(wrap)
            .setPositiveButton(R.string.flags_save) { _, _ ->
                save(input.text?.toString().orEmpty())
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Builds the manage section with three rows: add, raw edit and reset-all. The reset-all row is
     * styled with error colors and kept in resetRow so render can hide it.
     */
    private fun manage() {
        section(R.string.flags_manage) {
            row(R.drawable.ic_flag, R.string.flags_add).also { row ->
                row.findViewById<TextView>(R.id.summary).setText(R.string.flags_add_summary)
                row.setOnClickListener { addDialog() }
            }
            row(R.drawable.ic_terminal, R.string.flags_raw).also { row ->
                row.findViewById<TextView>(R.id.summary).setText(R.string.flags_raw_summary)
                row.setOnClickListener { rawDialog() }
            }
            row(R.drawable.ic_error, R.string.flags_reset_all).also { row ->
                row.findViewById<TextView>(R.id.summary).setText(R.string.flags_reset_all_summary)
                row.findViewById<TextView>(R.id.title).setTextColor(
                    MaterialColors.getColor(
                        row,
                        androidx.appcompat.R.attr.colorError,
                    ),
                )
                row.findViewById<MaterialCardView>(R.id.tile).setCardBackgroundColor(
                    MaterialColors.getColor(
                        row,
                        com.google.android.material.R.attr.colorErrorContainer,
                    ),
                )
                row.findViewById<ImageView>(R.id.icon).imageTintList =
                    ColorStateList.valueOf(
                        MaterialColors.getColor(
                            row,
                            com.google.android.material.R.attr.colorOnErrorContainer,
                        ),
                    )
                row.setOnClickListener {
                    MaterialAlertDialogBuilder(this@FlagsActivity)
                        .setTitle(R.string.flags_reset_all)
                        .setMessage(R.string.flags_reset_all_message)
                        .setPositiveButton(R.string.flags_reset) { _, _ -> save("") }
                        .setNegativeButton(android.R.string.cancel, null)
                        .show()
                }
                // Keeps this row so render can toggle its visibility as overrides come and go.
                resetRow = row
            }
        }
    }

    /**
     * Single write path for all edits. SharedPreferences.apply updates the in-memory value at
     * once, so the posted render reads the new string even before the disk write finishes.
     */
    private fun save(raw: String) {
        prefs.edit().putString("flags", raw).apply()
        // The rebuild is posted rather than run inline, so a switch or button listener is not
        // removing its own row while its callback is still running.
        list.post { render() }
        // The snackbar is anchored to the actions view so it appears above that view rather than
        // over it.
        Snackbar.make(content, R.string.flags_saved, Snackbar.LENGTH_SHORT).setAnchorView(R.id.actions).show()
    }
}
