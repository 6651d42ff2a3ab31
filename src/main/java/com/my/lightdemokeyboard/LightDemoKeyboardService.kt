/*
 * Runs an on-screen keyboard as an Android input method. It inflates one layout that holds every
 * key set: letters, two symbol pages, a numeric pad, a phone dialer, an emoji panel and a
 * clipboard panel. Each set has its own engine object, and the engines report pressed keys back as
 * strings. A group of boolean flags, set through resetStates, records which set is showing, and
 * handleEngineTouch reads those flags to choose the engine that receives each touch. The key
 * handlers turn key strings into edits on the current InputConnection and refresh the suggestion
 * strip. Clipboard history is saved as JSON in SharedPreferences, and a chip in the utility bar
 * shows the latest system clipboard text.
 */
package com.my.lightdemokeyboard

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.inputmethodservice.InputMethodService
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.text.InputType
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import org.json.JSONArray

class LightDemoKeyboardService : InputMethodService() {

    /**
     * Set only in onCreateInputView. Until then it is null, and onStartInputView, the clipboard
     * listener and the voice timeout all skip their work through ?.let.
     */
    private var currentRootView: View? = null

    private lateinit var emojiEngine: EmojiEngine

    // ==========================================
    // VARIABLES (Engines & States)
    // ==========================================
    private var emojiKeyboardOn = false
    /**
     * deleteRunnable sets this to true once repeat-delete has run, and handleBackspace sets it
     * back to false on each new backspace press. While it is true, every BACKSPACE branch in the
     * key handlers skips its single delete, so a backspace key event arriving after a repeat has
     * already run does not remove one more character.
     */
    private var isLongPressDeleteActive = false

    private lateinit var keyboardEngine: KeyboardEngine
    private lateinit var symbolEngine: SymbolEngine
    private lateinit var numericEngine: NumericEngine
    private lateinit var dialerEngine: DialerEngine

    private lateinit var symbolEngineTwo: SymbolEngineTwo
    private lateinit var clipboardEngine: ClipboardEngine

    /**
     * resetStates keeps at most one of these flags true. handleEngineTouch checks clipboard,
     * dialer, numeric, symbol-two and symbol in that order and falls back to the letter engine.
     * emojiKeyboardOn is not one of the flags it checks.
     */
    private var mainKeyboardOn = true
    private var symbolKeyboardOn = false
    private var clipboardOn = false
    private var numericKeyboardOn = false
    private var symbolKeyboardTwoOn = false
    private var dialerKeyboardOn = false

    private var previewLayout: View? = null
    private var previewText: TextView? = null

    private lateinit var dictionaryEngine: DictionaryEngine
    /**
     * When true, the suggestion strip replaces the utility icon row, and updateSuggestions does
     * its work. When false, updateSuggestions returns at once.
     */
    private var suggestionModeOn = false

    // 🎤 Voice Typing Variables
    private var speechRecognizer: SpeechRecognizer? = null
    /**
     * Guards stopVoiceTypingUI so the voice UI is torn down only once per startVoiceTyping call.
     */
    private var isVoiceTyping = false

    // 📋 Clipboard Monitoring Variable
    private var lastCopiedText: String? = null


    // ==========================================
    // SMART AUTO ENTER TRACKING
    // ==========================================
    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        // Runs each time the keyboard is attached to a field, so every field starts from a fixed
        // layout, with suggestions off and voice typing closed.
        super.onStartInputView(info, restarting)

        // A null EditorInfo gives 0, which matches neither number class, so the letter keyboard is
        // chosen.
        val inputType = info?.inputType ?: 0
        // Masking with TYPE_MASK_CLASS keeps only the class bits. For example, TYPE_CLASS_NUMBER
        // combined with TYPE_NUMBER_FLAG_DECIMAL still counts as a number field.
        val isNumber = (inputType and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER ||
                (inputType and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE
        val imeOptions = info?.imeOptions ?: 0
        // IME_MASK_ACTION removes flag bits such as IME_FLAG_NO_ENTER_ACTION before the action is
        // compared.
        val isSearchAction = (imeOptions and EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_SEARCH

        currentRootView?.let { root ->

            updateEnterKeys(root, isSearchAction)


            // 📋 Refresh copied chip when keyboard opens
            updateCopiedTextFromSystemClipboard(root)


            // Reset Voice Typing on keyboard start
            stopVoiceTypingUI(root)

            // Turns suggestions off for every new field. handleKeyboardInput turns them back on at
            // the first letter-keyboard key that is not a symbol toggle.
            setSuggestionMode(root, false)

            // Automatic switch based on field type
            if (isNumber) {
                showDialerKeyboard(root)
                resetStates(dialer = true)
                // showDialerKeyboard and showMainKeyboard already set these engine states. These
                // calls set the same values again.
                dialerEngine.setEnabled(true)
                keyboardEngine.setEnabled(false)
                numericEngine.setEnabled(false)
            } else {
                showMainKeyboard(root)
                resetStates(main = true)
                dialerEngine.setEnabled(false)
                keyboardEngine.setEnabled(true)
                numericEngine.setEnabled(false)
            }
        }
    }

    /**
     * Every parameter defaults to false, so naming one makes it the only true flag. Calling it
     * with no arguments clears all seven flags.
     */
    private fun resetStates(
        main: Boolean = false, symbol: Boolean = false, numeric: Boolean = false,
        symbolTwo: Boolean = false, clipboard: Boolean = false, dialer: Boolean = false,
        emoji: Boolean = false
    ) {
        mainKeyboardOn = main; symbolKeyboardOn = symbol; numericKeyboardOn = numeric
        symbolKeyboardTwoOn = symbolTwo; clipboardOn = clipboard; dialerKeyboardOn = dialer
        emojiKeyboardOn = emoji
    }

    // ==========================================
    // SETUP
    // ==========================================
    override fun onCreateInputView(): View {
        // The sound pool is built before the engines, because each engine is given a click
        // callback that plays from it.
        initializeSoundPool()
        val rootView = layoutInflater.inflate(R.layout.keyboard_view, null)
        this.currentRootView = rootView
        previewLayout = rootView.findViewById(R.id.key_preview_layout)
        // previewText is non-null only when the preview view is itself a TextView. Otherwise
        // showKeyPreview still moves and shows the view but sets no text on it.
        previewText = previewLayout as? TextView

        dictionaryEngine = DictionaryEngine()

        // Initialize Engines
        keyboardEngine = KeyboardEngine(this,
            (rootView as ViewGroup),
            { key -> handleKeyboardInput(key, rootView) },
            { playKeyClickSound() },
            { key -> showKeyPreview(key) },
            { hideKeyPreview() })

        symbolEngine = SymbolEngine(
            rootView,
            { key -> handleSymbolInput(key, rootView) },
            { playKeyClickSound() },
            { key -> showKeyPreview(key) },
            { hideKeyPreview() })

        numericEngine = NumericEngine(
            rootView,
            { key -> handleNumericInput(key, rootView) },
            { playKeyClickSound() },
            { key -> showKeyPreview(key) },
            { hideKeyPreview() })

        // Dialer keys are handled inline. Backspace and Enter behave as they do elsewhere, and
        // every other key is committed as typed. This path never calls updateSuggestions.
        dialerEngine = DialerEngine(
            rootView,
            { key ->
                when (key) {
                    "BACKSPACE" -> if (!isLongPressDeleteActive) deleteText()
                    "\n" -> handleEnterAction()
                    else -> currentInputConnection?.commitText(key, 1)
                }
            },
            { playKeyClickSound() },
            { key -> showKeyPreview(key) },
            { hideKeyPreview() })

        // Emoji are committed directly to the field with no preview callbacks. initialize must run
        // after construction, before the panel is used.
        emojiEngine = EmojiEngine(this, rootView,
            { emoji -> currentInputConnection?.commitText(emoji, 1) },
            { playKeyClickSound() })
        emojiEngine.initialize()


        symbolEngineTwo = SymbolEngineTwo(
            rootView,
            { key -> handleSymbolTwoInput(key, rootView) },
            { playKeyClickSound() },
            { key -> showKeyPreview(key) },
            { hideKeyPreview() })
        // The clipboard engine reports keys as view IDs turned into strings, or as
        // "PASTE:"-prefixed text. handleClipboardAction decodes both forms.
        clipboardEngine = ClipboardEngine(
            rootView,
            { key -> handleClipboardAction(key, rootView) },
            { playKeyClickSound() })

        // Runs after every engine exists, because the listeners it installs call into the engines.
        setupButtons(rootView)
        setupTouchListeners(rootView)

        // Only the main keyboard engine starts enabled
        numericEngine.setEnabled(false)
        dialerEngine.setEnabled(false)
        symbolEngine.setEnabled(false)
        symbolEngineTwo.setEnabled(false)
        clipboardEngine.setEnabled(false)

        // Rebuilds the saved clipboard items. It passes shouldSave false, so loading does not
        // write the same list straight back.
        loadClipboardData(rootView)


        // 📋 Setup system clipboard monitoring

        clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        // If the input view is created again, the earlier listener is unregistered first, so only
        // one listener stays registered with the clipboard service.
        primaryClipListener?.let { clipboardManager?.removePrimaryClipChangedListener(it) }
        // Reads currentRootView when the callback fires, not when it is registered, so it always
        // updates the newest inflated view.
        primaryClipListener = ClipboardManager.OnPrimaryClipChangedListener {
            // This callback runs whenever any app copies text to clipboard
            currentRootView?.let { root ->
                updateCopiedTextFromSystemClipboard(root)
            }
        }
        clipboardManager?.addPrimaryClipChangedListener(primaryClipListener)

        // Read existing clipboard content immediately if present
        updateCopiedTextFromSystemClipboard(rootView)

        return rootView
    }

    private fun setupButtons(rootView: View) {

        // showNumericKeyboard also switches the engines, so only numericEngine is left enabled.
        // This button plays no click sound.
        rootView.findViewById<ImageView>(R.id.numeric_1).setOnClickListener {

            showNumericKeyboard(rootView)

            resetStates(numeric = true)

        }

        // Clipboard Toggle
        rootView.findViewById<ImageView>(R.id.clipboardButton)?.setOnClickListener {
            playKeyClickSound()
            // clipboardOn decides the direction of the toggle: open the panel, or go back to the
            // letter keyboard.
            if (clipboardOn) {
                showMainKeyboard(rootView)
                resetStates(main = true)
            } else {
                showClipboardPanel(rootView)
                resetStates(clipboard = true)
            }
        }


        // 🙂 Emoji Toggle
        rootView.findViewById<ImageView>(R.id.emojiButton)?.setOnClickListener {
            // Toggles the emoji panel against the letter keyboard. No click sound is played here.
            if (emojiKeyboardOn) {
                showMainKeyboard(rootView)
                resetStates(main = true)
            } else {
                showEmojiKeyboard(rootView)
                resetStates(emoji = true)
            }
        }

        // Menu Button
        rootView.findViewById<TextView>(R.id.menuButton)?.setOnClickListener {
            playKeyClickSound()
            val intent = Intent(this, MainActivity::class.java)
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a Service
            // context rather than from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }

        // Suggestion Switch
        rootView.findViewById<ImageView>(R.id.suggestionSwitch)?.setOnClickListener {
            playKeyClickSound()
            setSuggestionMode(rootView, !suggestionModeOn)
        }

        rootView.findViewById<TextView>(R.id.suggestion1)?.setOnClickListener {
            // An empty chip text means the slot has no suggestion, so the tap is ignored. A chip
            // may hold a "+ word" entry, which commitSuggestion handles separately.
            val word = (it as TextView).text.toString()
            if (word.isNotEmpty()) {
                commitSuggestion(word)
            }
        }
        rootView.findViewById<TextView>(R.id.suggestion2)?.setOnClickListener {
            val word = (it as TextView).text.toString()
            if (word.isNotEmpty()) {
                commitSuggestion(word)
            }
        }
        rootView.findViewById<TextView>(R.id.suggestion3)?.setOnClickListener {
            val word = (it as TextView).text.toString()
            if (word.isNotEmpty()) {
                commitSuggestion(word)
            }
        }


        // 📋 Paste last copied text chip
        rootView.findViewById<TextView>(R.id.copiedTextChip)?.setOnClickListener {
            playKeyClickSound()
            // Reads lastCopiedText at tap time, so the chip always pastes the latest value
            // captured from the clipboard.
            val textToPaste = lastCopiedText
            if (!textToPaste.isNullOrEmpty()) {
                currentInputConnection?.commitText(textToPaste, 1)
            }
        }

        // 🎤 Voice Button
        rootView.findViewById<ImageView>(R.id.voiceButton)?.setOnClickListener {
            playKeyClickSound()
            startVoiceTyping(rootView)
        }
    }

    private fun setupTouchListeners(rootView: View) {

        // Every key touch on the root view goes through handleEngineTouch. Its Boolean return
        // value tells the view system whether the event was consumed.
        rootView.setOnTouchListener { _, event ->
            handleEngineTouch(event)
        }
        rootView.findViewById<View>(R.id.clipboardScroll)
    }

    private fun handleEngineTouch(event: MotionEvent): Boolean {
        // rawX and rawY are screen coordinates, so getKeyAt is given on-screen positions, not
        // positions inside the view.
        val x = event.rawX.toInt(); val y = event.rawY.toInt()
        // The clipboard panel skips backspace handling completely and passes the event straight to
        // its engine.
        if (clipboardOn) return clipboardEngine.handleTouch(event)
        if (dialerKeyboardOn) {
            val k = dialerEngine.getKeyAt(x, y)
            // handleBackspace runs before the engine sees the event, so the long-press timer is
            // armed on ACTION_DOWN and cancelled on ACTION_UP for the same touch.
            handleBackspace(k, event)
            return dialerEngine.handleTouch(event)
        }
        if (numericKeyboardOn) {
            val k = numericEngine.getKeyAt(x, y)
            handleBackspace(k, event)
            return numericEngine.handleTouch(event)
        }
        if (symbolKeyboardTwoOn) {
            val k = symbolEngineTwo.getKeyAt(x, y)
            handleBackspace(k, event)
            return symbolEngineTwo.handleTouch(event)
        }
        if (symbolKeyboardOn) {
            val k = symbolEngine.getKeyAt(x, y)
            handleBackspace(k, event)
            return symbolEngine.handleTouch(event)
        }
        val k = keyboardEngine.getKeyAt(x, y)
        handleBackspace(k, event)
        return keyboardEngine.handleTouch(event)
    }

    private fun updateEnterKeys(rootView: View, isSearchMode: Boolean) {
        // One Enter key per layout. A missing view is skipped by ?.let. With search mode on, every
        // key shows "🔍". Otherwise the dialer shows "Go" and the others show "⏎". Each key handler
        // matches these same labels back to handleEnterAction.
        val ids = listOf(R.id.enterKeyMain, R.id.enterKeySymbol1, R.id.enterKeySymbol2, R.id.enterKeyNumeric, R.id.enterKeyDialer)
        for (id in ids) {
            rootView.findViewById<TextView>(id)?.let { tv ->
                if (isSearchMode) tv.text = "🔍" else tv.text = if (id == R.id.enterKeyDialer) "Go" else "⏎"
            }
        }
    }

    /**
     * Search and Go always take priority, even in multi-line fields. After them, a multi-line
     * field gets a newline before Next, Done or Send are considered. For example, a multi-line
     * field with DONE gets "\n", while a single-line field with DONE performs DONE. An action of
     * none or unspecified also falls through to a newline.
     */
    private fun handleEnterAction() {
        val ic = currentInputConnection ?: return
        val inputInfo = currentInputEditorInfo
        val inputType = inputInfo?.inputType ?: 0
        val imeOptions = inputInfo?.imeOptions ?: 0
        val action = imeOptions and EditorInfo.IME_MASK_ACTION
        val isMultiLine = (inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0 ||
                (inputType and InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE) != 0

        if (action == EditorInfo.IME_ACTION_SEARCH) ic.performEditorAction(EditorInfo.IME_ACTION_SEARCH)
        else if (action == EditorInfo.IME_ACTION_GO) ic.performEditorAction(EditorInfo.IME_ACTION_GO)
        else if (isMultiLine) ic.commitText("\n", 1)
        else if (action == EditorInfo.IME_ACTION_NEXT) ic.performEditorAction(EditorInfo.IME_ACTION_NEXT)
        else if (action == EditorInfo.IME_ACTION_DONE) ic.performEditorAction(EditorInfo.IME_ACTION_DONE)
        else if (action == EditorInfo.IME_ACTION_SEND) ic.performEditorAction(EditorInfo.IME_ACTION_SEND)
        else ic.commitText("\n", 1)
    }

    // ==========================================
    // KEY HANDLERS
    // ==========================================
    private fun handleKeyboardInput(key: String, rootView: View) {
        // Every key except the two symbol-page toggles turns the suggestion strip on, including
        // Backspace and Enter.
        if (key != "TOGGLE_SYMBOL" && key != "TOGGLE_SYMBOL_TWO") {
            if (!suggestionModeOn) setSuggestionMode(rootView, true)
        }

        when (key) {
            "TOGGLE_SYMBOL" -> {
                showSymbolKeyboard(rootView)
                symbolEngine.refreshKeys()
                resetStates(symbol = true)
            }

            "TOGGLE_SYMBOL_TWO" -> {
                showSymbolKeyboardTwo(rootView)
                symbolEngineTwo.refreshKeys()
                resetStates(symbolTwo = true)
            }

            "BACKSPACE" -> {
                if (!isLongPressDeleteActive) {
                    deleteText()
                }
            }

            "\n" -> {
                handleEnterAction()
            }
            "Go" -> {
                handleEnterAction()
            }
            "⏎" -> {
                handleEnterAction()
            }

            "🔍" -> {
                handleEnterAction()
            }

            "ACTION_CUT" -> {
                val ic = currentInputConnection
                // Cut, copy, paste and select-all are passed to the editor as context-menu
                // actions, so the target app carries them out on its own selection.
                ic?.performContextMenuAction(android.R.id.cut)
            }

            "ACTION_COPY" -> {
                val ic = currentInputConnection
                ic?.performContextMenuAction(android.R.id.copy)

            }

            "ACTION_PASTE" -> {
                val ic = currentInputConnection
                ic?.performContextMenuAction(android.R.id.paste)
            }
            "ACTION_SELECT_ALL" -> {
                val ic = currentInputConnection
                ic?.performContextMenuAction(android.R.id.selectAll)
            }

            else -> {
                // Any unrecognised key string is committed as literal text. A newCursorPosition of
                // 1 leaves the cursor right after the inserted text.
                currentInputConnection?.commitText(key, 1)
            }
        }
        // Runs after every key, toggles included. It does nothing unless suggestion mode is on.
        updateSuggestions(rootView)
    }

    /**
     * Unlike handleKeyboardInput, this handler never turns suggestion mode on itself. It only
     * refreshes the strip if the strip is already on.
     */
    private fun handleSymbolInput(key: String, rootView: View) {
        when (key) {
            "TOGGLE_SYMBOL_TWO" -> {
                showSymbolKeyboardTwo(rootView)
                symbolEngineTwo.refreshKeys()
                resetStates(symbolTwo = true)
            }

            "BACKSPACE" -> {
                if (!isLongPressDeleteActive) deleteText()
            }

            "TOGGLE_MAIN" -> {
                showMainKeyboard(rootView)
                resetStates(main = true)
                keyboardEngine.setEnabled(true)
            }

            "ACTION_CUT", "ACTION_COPY", "ACTION_PASTE", "ACTION_SELECT_ALL" -> {
                val ic = currentInputConnection
                // Maps each action string to its platform menu ID. Only ACTION_SELECT_ALL reaches
                // the else branch.
                ic?.performContextMenuAction(
                    when (key) {
                        "ACTION_CUT" -> android.R.id.cut
                        "ACTION_COPY" -> android.R.id.copy
                        "ACTION_PASTE" -> android.R.id.paste
                        else -> android.R.id.selectAll
                    }
                )
            }
            "\n" -> {
                handleEnterAction()
            }
            "Go" -> {
                handleEnterAction()
            }
            "⏎" -> {
                handleEnterAction()
            }

            "🔍" -> {
                handleEnterAction()
            }

            else -> {
                currentInputConnection?.commitText(key, 1)
            }
        }
        updateSuggestions(rootView)
    }

    private fun handleNumericInput(key: String, rootView: View) {
        // Backspace on the numeric pad obeys the same long-press guard as every other layout.
        when (key) {
            "BACKSPACE" -> {if (!isLongPressDeleteActive) deleteText()}
            "TOGGLE_MAIN" -> {
                showMainKeyboard(rootView);
                resetStates(main = true);
                keyboardEngine.setEnabled(true);
                numericEngine.setEnabled(false)
            }                    "\n" -> {
                handleEnterAction()
            }
            "Go" -> {
                handleEnterAction()
            }
            "⏎" -> {
                handleEnterAction()
            }

            "🔍" -> {
                handleEnterAction()
            }
            else -> {
                currentInputConnection?.commitText(key, 1)
            }
        }
        updateSuggestions(rootView)
    }

    private fun handleSymbolTwoInput(key: String, rootView: View) {
        when (key) {
            "TOGGLE_SYMBOL" -> {
                showSymbolKeyboard(rootView)
                symbolEngine.refreshKeys()
                resetStates(symbol = true)
            }

            "BACKSPACE" -> {if (!isLongPressDeleteActive) deleteText()}
            "TOGGLE_MAIN" -> {
                showMainKeyboard(rootView)
                resetStates(main = true)
                keyboardEngine.setEnabled(true)
            }

            "\n" -> {
                handleEnterAction()
            }
            "Go" -> {
                handleEnterAction()
            }
            "⏎" -> {
                handleEnterAction()
            }

            "🔍" -> {
                handleEnterAction()
            }
            else -> {
                currentInputConnection?.commitText(key, 1)
            }
        }
        updateSuggestions(rootView)
    }

    private fun handleClipboardAction(key: String, rootView: View) {
        // Keys arrive as resource IDs turned into strings, so each branch compares against
        // R.id.x.toString(). Any other key counts as a paste only when it carries the "PASTE:"
        // prefix.
        when (key) {
            // Toggles the clipboard panel from the engine side. The clipboardButton click listener
            // in setupButtons also performs the same toggle.
            R.id.clipboardButton.toString() -> {
                if (clipboardOn) {
                    showMainKeyboard(rootView)
                    resetStates(main = true)
                    keyboardEngine.setEnabled(true)
                } else {
                    showClipboardPanel(rootView)
                    resetStates(clipboard = true)
                    keyboardEngine.setEnabled(false)
                }
            }


            R.id.clipboardAdd.toString() -> showClipboardEditor(rootView, true)
            R.id.clipboardCancel.toString() -> {
                // Clears any half-typed entry, so the editor opens empty the next time.
                rootView.findViewById<EditText>(R.id.clipboardEditText).text.clear()
                showClipboardEditor(rootView, false)
            }

            R.id.clipboardSave.toString() -> {
                val et = rootView.findViewById<EditText>(R.id.clipboardEditText)
                val text = et.text.toString()
                // Empty input is not stored. The field is cleared and the editor closed in both
                // cases.
                if (text.isNotEmpty()) addClipboardItem(rootView, text)
                et.text.clear()
                showClipboardEditor(rootView, false)
            }

            R.id.numeric_1.toString() -> {
                showNumericKeyboard(rootView)
                resetStates(numeric = true)
                keyboardEngine.setEnabled(false)
                numericEngine.setEnabled(true)
            }

            else -> {
                // removePrefix strips only the leading "PASTE:". For example, "PASTE:hello"
                // commits "hello". Keys without the prefix are ignored.
                if (key.startsWith("PASTE:")) currentInputConnection?.commitText(key.removePrefix("PASTE:"), 1)
            }
        }
    }

    // ==========================================
    // HELPERS
    // ==========================================

    // Long-press backspace: repeats delete while held
    val deleteHandler = Handler(Looper.getMainLooper())
    /**
     * The first repeat fires 400 ms after backspace goes down, then again every 80 ms. Holding for
     * one second therefore deletes at 400, 480, 560, 640, 720, 800, 880 and 960 ms: eight
     * characters. The same main-looper handler also runs the voice timeout.
     */
    private val deleteRunnable = object : Runnable {
        override fun run() {
            isLongPressDeleteActive = true
            deleteText()
            // Posts itself again, so the repeat continues until handleBackspace removes the
            // callbacks.
            deleteHandler.postDelayed(this, 80)
        }
    }

    private fun handleBackspace(key: TextView?, event: MotionEvent) {
        // Backspace is recognised by its "⌫" label. A null key, meaning no key under the finger,
        // never counts as backspace.
        val isBackspace = key?.text?.toString() == "⌫"
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (isBackspace) {
                    // Clears the flag on each new press, so a short tap still performs its single
                    // delete through the key handler.
                    isLongPressDeleteActive = false
                    deleteHandler.postDelayed(deleteRunnable, 400)
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Up or cancel stops the repeat whichever key is under the finger, so lifting
                // anywhere ends repeat-delete.
                deleteHandler.removeCallbacks(deleteRunnable)
            }

            MotionEvent.ACTION_MOVE -> {
                // Sliding off backspace stops the repeat. Moving while still on backspace lets it
                // continue.
                if (!isBackspace) deleteHandler.removeCallbacks(deleteRunnable)
            }
        }
    }

    private fun deleteText() {
        val ic = currentInputConnection ?: return
        // If text is selected, committing an empty string replaces the selection. Otherwise one
        // char before the cursor is removed.
        val selectedText = ic.getSelectedText(0)
        if (!selectedText.isNullOrEmpty()) {
            ic.commitText("", 1)
        } else {
            ic.deleteSurroundingText(1, 0)
        }
        // Refreshes the suggestions so the chips follow the shortened word.
        currentRootView?.let { updateSuggestions(it) }
    }

    /**
     * Hides every key row and panel but leaves utility_bar and main_keyboard_container as they
     * are. Each show* method calls this first, then makes visible only what its layout needs.
     */
    private fun hideAllKeyboards(rootView: View) {
        val allViews = listOf(
            rootView.findViewById<View>(R.id.clipboardEditorBar),
            rootView.findViewById<View>(R.id.clipboardEditText),
            rootView.findViewById<View>(R.id.row_qwerty),
            rootView.findViewById<View>(R.id.row_asdf),
            rootView.findViewById<View>(R.id.row_zxcv),
            rootView.findViewById<View>(R.id.row_letter_bottom),
            rootView.findViewById<View>(R.id.row_numbers),
            rootView.findViewById<View>(R.id.row_symbols_1),
            rootView.findViewById<View>(R.id.row_symbols_2),
            rootView.findViewById<View>(R.id.row_symbol_bottom),
            rootView.findViewById<View>(R.id.row_1),
            rootView.findViewById<View>(R.id.row_2),
            rootView.findViewById<View>(R.id.row_3),
            rootView.findViewById<View>(R.id.row_4),
            rootView.findViewById<View>(R.id.num_row_1),
            rootView.findViewById<View>(R.id.num_row_2),
            rootView.findViewById<View>(R.id.num_row_3),
            rootView.findViewById<View>(R.id.num_row_4),

            rootView.findViewById<View>(R.id.clipboardAdd),
            rootView.findViewById<View>(R.id.clipboardScroll),
            rootView.findViewById<View>(R.id.dialer_keyboard),
            rootView.findViewById<View>(R.id.emoji_panel)
        )
        allViews.forEach { it.visibility = View.GONE }
    }

    /**
     * Like every show* method, this pairs visibility with engine state, so exactly one engine is
     * enabled for the layout on screen.
     */
    private fun showMainKeyboard(rootView: View) {
        hideAllKeyboards(rootView)
        rootView.findViewById<View>(R.id.utility_bar).visibility = View.VISIBLE
        rootView.findViewById<View>(R.id.main_keyboard_container).visibility = View.VISIBLE
        rootView.findViewById<View>(R.id.row_qwerty).visibility = View.VISIBLE
        rootView.findViewById<View>(R.id.row_asdf).visibility = View.VISIBLE
        rootView.findViewById<View>(R.id.row_zxcv).visibility = View.VISIBLE
        rootView.findViewById<View>(R.id.row_letter_bottom).visibility = View.VISIBLE

        keyboardEngine.setEnabled(true)
        symbolEngine.setEnabled(false)
        symbolEngineTwo.setEnabled(false)
        numericEngine.setEnabled(false)
        dialerEngine.setEnabled(false)
        clipboardEngine.setEnabled(false)
    }

    private fun showNumericKeyboard(rootView: View) {
        hideAllKeyboards(rootView)
        rootView.findViewById<View>(R.id.utility_bar).visibility = View.VISIBLE
        rootView.findViewById<View>(R.id.main_keyboard_container).visibility = View.VISIBLE
        rootView.findViewById<View>(R.id.num_row_1).visibility = View.VISIBLE
        rootView.findViewById<View>(R.id.num_row_2).visibility = View.VISIBLE
        rootView.findViewById<View>(R.id.num_row_3).visibility = View.VISIBLE
        rootView.findViewById<View>(R.id.num_row_4).visibility = View.VISIBLE

        keyboardEngine.setEnabled(false)
        symbolEngine.setEnabled(false)
        symbolEngineTwo.setEnabled(false)
        numericEngine.setEnabled(true)
        dialerEngine.setEnabled(false)
        clipboardEngine.setEnabled(false)
    }

    private fun showSymbolKeyboard(rootView: View) {
        hideAllKeyboards(rootView)
        rootView.findViewById<View>(R.id.utility_bar).visibility = View.VISIBLE
        rootView.findViewById<View>(R.id.main_keyboard_container).visibility = View.VISIBLE
        rootView.findViewById<View>(R.id.row_numbers).visibility = View.VISIBLE
        rootView.findViewById<View>(R.id.row_symbols_1).visibility = View.VISIBLE
        rootView.findViewById<View>(R.id.row_symbols_2).visibility = View.VISIBLE
        rootView.findViewById<View>(R.id.row_symbol_bottom).visibility = View.VISIBLE

        keyboardEngine.setEnabled(false)
        symbolEngine.setEnabled(true)
        symbolEngineTwo.setEnabled(false)
        numericEngine.setEnabled(false)
        dialerEngine.setEnabled(false)
        clipboardEngine.setEnabled(false)
    }

    private fun showSymbolKeyboardTwo(rootView: View) {
        hideAllKeyboards(rootView)
        rootView.findViewById<View>(R.id.utility_bar).visibility = View.VISIBLE
        rootView.findViewById<View>(R.id.main_keyboard_container).visibility = View.VISIBLE
        rootView.findViewById<View>(R.id.row_1).visibility = View.VISIBLE
        rootView.findViewById<View>(R.id.row_2).visibility = View.VISIBLE
        rootView.findViewById<View>(R.id.row_3).visibility = View.VISIBLE
        rootView.findViewById<View>(R.id.row_4).visibility = View.VISIBLE

        keyboardEngine.setEnabled(false)
        symbolEngine.setEnabled(false)
        symbolEngineTwo.setEnabled(true)
        numericEngine.setEnabled(false)
        dialerEngine.setEnabled(false)
        clipboardEngine.setEnabled(false)
    }

    private fun showClipboardPanel(rootView: View) {
        hideAllKeyboards(rootView)
        rootView.findViewById<View>(R.id.utility_bar).visibility = View.VISIBLE
        rootView.findViewById<View>(R.id.main_keyboard_container).visibility = View.VISIBLE
        rootView.findViewById<View>(R.id.clipboardAdd).visibility = View.VISIBLE
        rootView.findViewById<View>(R.id.clipboardScroll).visibility = View.VISIBLE

        keyboardEngine.setEnabled(false)
        symbolEngine.setEnabled(false)
        symbolEngineTwo.setEnabled(false)
        numericEngine.setEnabled(false)
        dialerEngine.setEnabled(false)
        clipboardEngine.setEnabled(true)
    }


    private fun showEmojiKeyboard(rootView: View) {
        hideAllKeyboards(rootView)
        rootView.findViewById<View>(R.id.utility_bar).visibility = View.VISIBLE
        rootView.findViewById<View>(R.id.main_keyboard_container).visibility = View.VISIBLE
        rootView.findViewById<View>(R.id.emoji_panel).visibility = View.VISIBLE

        // Disable other engines
        keyboardEngine.setEnabled(false)
        symbolEngine.setEnabled(false)
        symbolEngineTwo.setEnabled(false)
        numericEngine.setEnabled(false)
        dialerEngine.setEnabled(false)
        clipboardEngine.setEnabled(false)
    }


    private fun showDialerKeyboard(rootView: View) {
        hideAllKeyboards(rootView)
        // The dialer hides the utility bar and the main container as well, so neither the
        // suggestion strip nor the icon row is visible while it is shown.
        rootView.findViewById<View>(R.id.utility_bar).visibility = View.GONE
        rootView.findViewById<View>(R.id.main_keyboard_container).visibility = View.GONE
        rootView.findViewById<View>(R.id.dialer_keyboard).visibility = View.VISIBLE

        keyboardEngine.setEnabled(false)
        symbolEngine.setEnabled(false)
        symbolEngineTwo.setEnabled(false)
        numericEngine.setEnabled(false)
        dialerEngine.setEnabled(true)
        clipboardEngine.setEnabled(false)
    }

    /**
     * Swaps the saved-items list with the text editor. refreshKeys runs after the visibility
     * change, so anything it reads reflects the new layout.
     */
    private fun showClipboardEditor(rootView: View, show: Boolean) {
        val addBtn = rootView.findViewById<View>(R.id.clipboardAdd)
        val cScroll = rootView.findViewById<View>(R.id.clipboardScroll)
        val editorBar = rootView.findViewById<View>(R.id.clipboardEditorBar)
        val editText = rootView.findViewById<View>(R.id.clipboardEditText)
        if (show) {
            addBtn.visibility = View.GONE;
            cScroll.visibility = View.GONE
            editorBar.visibility = View.VISIBLE;
            editText.visibility = View.VISIBLE
        } else {
            addBtn.visibility = View.VISIBLE;
            cScroll.visibility = View.VISIBLE
            editorBar.visibility = View.GONE;
            editText.visibility = View.GONE
        }
        clipboardEngine.refreshKeys()
    }

    /**
     * Builds one TextView per clipboard entry. A tap pastes the captured text string, and a long
     * press removes the view and saves the list again. shouldSave is false only while
     * loadClipboardData restores items.
     */
    private fun addClipboardItem(rootView: View, text: String, shouldSave: Boolean = true) {
        val itemsContainer = rootView.findViewById<ViewGroup>(R.id.clipboardItems)
        val itemView = TextView(this)
        itemView.text = text
        itemView.textSize = 17f // Thoda bada font
        itemView.setTextColor(Color.WHITE) // Safed rang text ke liye

        // setPadding takes raw pixels, so this spacing does not scale with screen density.
        itemView.setPadding(24, 32, 24, 32)
        itemView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT)

        itemView.isClickable = true
        itemView.isFocusable = true

        // Click karne par exact text paste hoga
        itemView.setOnClickListener {
            playKeyClickSound()
            currentInputConnection?.commitText(text, 1)
        }

        // Long press par item delete hoga
        itemView.setOnLongClickListener {
            playKeyClickSound()
            itemsContainer.removeView(itemView)
            clipboardEngine.refreshKeys()
            saveClipboardData(rootView)
            true
        }

        // Dark grey item background
        val itemBackgroundDark = 0xFF303030.toInt()

        val backgroundDrawable = GradientDrawable().apply {
            setColor(itemBackgroundDark)
            cornerRadius = 8f
        }
        itemView.background = backgroundDrawable
        // The cast holds because LinearLayout.LayoutParams were assigned a few lines above.
        val params = itemView.layoutParams as LinearLayout.LayoutParams
        params.setMargins(0,
            0,
            0,
            16)
        itemView.layoutParams = params
        // Inserting at index 0 puts the newest item at the top. saveClipboardData and
        // loadClipboardData both depend on this order.
        itemsContainer.addView(itemView, 0)
        clipboardEngine.refreshKeys()
        if (shouldSave) {
            saveClipboardData(rootView)
        }
    }
    private lateinit var soundPool: SoundPool
    /**
     * Stays 0 until load returns a sound ID. playKeyClickSound skips playback while it is 0.
     */
    private var soundId = 0

    private fun initializeSoundPool() {
        val audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        // Releases the earlier pool when the input view is created again, so pools do not pile up.
        if (::soundPool.isInitialized) soundPool.release()
        soundPool = SoundPool.Builder().setMaxStreams(5).setAudioAttributes(audioAttributes).build(); soundId =
            soundPool.load(this, R.raw.key_click, 1)
    }


    /**
     * Settings are read on every key press, so changes made in the settings screen apply to the
     * next key. Sound and vibration default to on.
     */
    private fun playKeyClickSound() {

        // 1. SOUND on/off logic
        val prefs = getSharedPreferences("keyboard_settings",
            MODE_PRIVATE)
        val isSoundOn = prefs.getBoolean("key_sound",
            true)

        if (isSoundOn && soundId != 0) {
            // Arguments are left and right volume 1, priority 1, loop 0 (no repeat) and normal
            // rate 1.
            soundPool.play(soundId,
                1f,
                1f,
                1,
                0,
                1f)
        }

// 2. VIBRATION ON/OFF LOGIC

        val isVibrationOn = prefs.getBoolean("key_vibration", true)
        if (isVibrationOn) {

            // The vibrator service is looked up once and cached in the vibrator field.
            if (vibrator == null) {
                vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            if (vibrator?.hasVibrator() == true) {
                // A 20 ms one-shot pulse at the device's default strength, sent only if the device
                // has a vibrator.
                vibrator?.vibrate(VibrationEffect.createOneShot(20L,
                    VibrationEffect.DEFAULT_AMPLITUDE))
            }
        }
    }


    private fun showKeyPreview(key: TextView) {

        val prefs = getSharedPreferences("keyboard_settings", MODE_PRIVATE)
        val isPopupOn = prefs.getBoolean("key_popup", true)
        // With popups turned off in settings, any preview already showing is hidden too.
        if (!isPopupOn) {
            hideKeyPreview()
            return
        }
        // These labels get no popup. Note that "⌫" and "🔍" are not in the list, so they do show
        // one.
        val text = key.text.toString(); if (text.isEmpty()
            || text == "␣"
            || text == "⏎"
            || text == "SHIFT"
            || text == "ABC"
            || text == "123"
            || text == "=\\<"
            || text == "Go"
        ) {
            hideKeyPreview(); return
        }
        previewText?.text = text; val locK = IntArray(2); key.getLocationOnScreen(locK)
        val locR = IntArray(2); currentRootView?.getLocationOnScreen(locR)
        val popW = (60 * resources.displayMetrics.density).toInt();
        val popH = (70 * resources.displayMetrics.density).toInt()
        // Centers the popup over the key and places it above the key, relative to the root view.
        // Example: at density 2, popW is 120 and popH is 140. A key at screen x 300 with width 80,
        // under a root at x 0, gives l = 300 + 40 - 60 = 280. A key top of 900 under a root top of
        // 600 gives t = 300 - 140 = 160.
        val l = locK[0] - locR[0] + (key.width / 2) - (popW / 2); val t = locK[1] - locR[1] - popH
        previewLayout?.translationX = l.toFloat(); previewLayout?.translationY = t.toFloat(); previewLayout?.visibility =
            View.VISIBLE
    }

    private fun hideKeyPreview() {
        previewLayout?.visibility = View.GONE
    }

    override fun onComputeInsets(outInsets: InputMethodService.Insets) {
        super.onComputeInsets(outInsets)
        // Both insets start 70 dp below the top of the input window, so the app is laid out as if
        // the keyboard began there. For example, density 3 gives 210 px.
        val pixelInset = (70 * resources.displayMetrics.density).toInt()
        outInsets.contentTopInsets =
            pixelInset; outInsets.visibleTopInsets = pixelInset
    }

    private var vibrator: Vibrator? =
        null

    override fun onDestroy() {
        super.onDestroy();
        // The sound pool only exists once the input view has been created
        if (::soundPool.isInitialized) soundPool.release();
        // Also destroys the speech recognizer and unregisters the clipboard listener, so neither
        // outlives the service.
        speechRecognizer?.destroy(); primaryClipListener?.let {
            clipboardManager?.removePrimaryClipChangedListener(it)
        }; primaryClipListener = null
    }

    /**
     * Walks the children in view order, newest first, and stores their texts as a JSON array of
     * strings. apply writes in the background.
     */
    private fun saveClipboardData(rootView: View) {
        val container = rootView.findViewById<ViewGroup>(R.id.clipboardItems)
        val jsonArray = JSONArray()
        for (i in 0 until container.childCount) {
            val view = container.getChildAt(i)
            if (view is TextView) {
                val text = view.text; if (text != null) jsonArray.put(text.toString())
            }
        }
        val prefs = getSharedPreferences("clipboard_prefs",
            Context.MODE_PRIVATE); prefs.edit().putString("items_json",
            jsonArray.toString()).apply()
    }

    private fun loadClipboardData(rootView: View) {
        val prefs = getSharedPreferences("clipboard_prefs", Context.MODE_PRIVATE)
        val jsonString = prefs.getString("items_json", "[]") ?: "[]"
        try {
            // Reads from the last entry to the first. Because each add inserts at the top, the
            // saved order comes back unchanged. For example, saved ["c","b","a"] adds a, then b,
            // then c, and shows c, b, a. If the JSON is malformed, the error is logged, and any
            // items added before the failure stay on screen.
            val jsonArray = JSONArray(jsonString); for (i in (jsonArray.length() - 1) downTo 0) {
                val savedText = jsonArray.getString(i); addClipboardItem(rootView, savedText, false)
            }
        } catch (e: Exception) {
            Log.e("LightDemoKeyboard", "Error loading clipboard data", e)
        }
    }

    private fun updateSuggestions(rootView: View) {

        if (!suggestionModeOn) {
            return
        }

        val ic = currentInputConnection ?: return

        // Only the last 20 characters before the cursor are read. Splitting on space and newline
        // leaves the partial word as the last piece. For example, "hello wor" gives "wor", while
        // "hello " gives "" and clears all three chips.
        val textBefore =
            ic.getTextBeforeCursor(20, 0)?.toString() ?: ""

        val words = textBefore.split(" ", "\n")

        val lastWord = words.lastOrNull() ?: ""

        val s1 = rootView.findViewById<TextView>(R.id.suggestion1)

        val s2 = rootView.findViewById<TextView>(R.id.suggestion2)

        val s3 = rootView.findViewById<TextView>(R.id.suggestion3)

        if (lastWord.isEmpty()) {

            s1?.text = ""
            s2?.text = ""
            s3?.text = ""
            return
        }

        val rawSuggestions =
            dictionaryEngine.getSuggestions(this, lastWord).toMutableList()

        val isInDict =
            dictionaryEngine.containsWord(this, lastWord)

        // A word of two or more chars that is not in the dictionary is offered as "+ word" in the
        // first slot, and the other two slots take the first two suggestions.
        if (!isInDict && lastWord.length >= 2) {

            s1?.text = "+ $lastWord"
            s2?.text = rawSuggestions.getOrNull(0) ?: ""
            s3?.text = rawSuggestions.getOrNull(1) ?: ""

        } else {

            s1?.text = rawSuggestions.getOrNull(0) ?: ""
            s2?.text = rawSuggestions.getOrNull(1) ?: ""
            s3?.text = rawSuggestions.getOrNull(2) ?: ""
        }
    }

    private fun commitSuggestion(suggestion: String) {

        if (suggestion.isEmpty()) {
            return
        }

        playKeyClickSound()

        val ic = currentInputConnection ?: return

        val textBefore =
            ic.getTextBeforeCursor(20, 0)?.toString() ?: ""

        val words = textBefore.split(" ", "\n")

        val lastWord = words.lastOrNull() ?: ""

        if (suggestion.startsWith("+ ")) {

            // Drops the two-char "+ " marker, so "+ xyz" records and commits "xyz".
            val newWord =
                suggestion.substring(2)

            dictionaryEngine
                .recordWordUsage(this, newWord)

            ic.deleteSurroundingText(
                lastWord.length,
                0
            )

            ic.commitText("$newWord ", 1)

        } else {

            dictionaryEngine
                .recordWordUsage(this, suggestion)

            ic.deleteSurroundingText(
                lastWord.length,
                0
            )

            ic.commitText("$suggestion ", 1)
        }

        // The committed text ends in a space, so the refreshed last word is empty and the chips
        // are cleared.
        currentRootView?.let {
            updateSuggestions(it)
        }
    }

    /**
     * Swaps the icon row with the suggestion strip and fills the strip straight away when it is
     * turned on.
     */
    private fun setSuggestionMode(rootView: View, isOn: Boolean) {
        suggestionModeOn =
            isOn;
        val iconContainer =
            rootView.findViewById<View>(R.id.utility_icons_container);
        val suggestionContainer =
            rootView.findViewById<View>(R.id.suggestion_container)
        if (suggestionModeOn) {
            iconContainer?.visibility =
                View.GONE; suggestionContainer?.visibility = View.VISIBLE; updateSuggestions(
                rootView)
        } else {
            iconContainer?.visibility = View.VISIBLE; suggestionContainer?.visibility = View.GONE
        }
    }

    // ==========================================
    // 🎤 Voice Typing (SpeechRecognizer Setup)
    // ==========================================
    private fun startVoiceTyping(rootView: View) {
        // Without microphone permission, the app's activity is opened and recognition does not
        // start. A service cannot show the permission request itself.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
        ) {
            val intent =
                Intent(this, MainActivity::class.java); intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(
                intent); return
        }
        // The recognizer is created once and reused. Its listener stays bound to the root view
        // passed on this first call.
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this)
            speechRecognizer?.setRecognitionListener(VoiceTypingListener(rootView, this))
        }
        isVoiceTyping = true
        rootView.findViewById<View>(R.id.utility_icons_container)?.visibility = View.GONE
        rootView.findViewById<View>(R.id.suggestion_container)?.visibility = View.GONE
        rootView.findViewById<View>(R.id.voiceButton)?.visibility = View.GONE
        rootView.findViewById<View>(R.id.voice_container)?.visibility = View.VISIBLE
        rootView.findViewById<TextView>(R.id.voiceStatusText)?.text = "Speak Now..."
        // Requests free-form English (en-US) recognition with partial results and at most one
        // result.
        val intent =
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH); intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM); intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
            "en-US"); intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS,
            true); intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,
            1); speechRecognizer?.startListening(intent)
        // Removes any pending timeout before posting, so a repeated tap restarts the 3 s window
        // instead of stacking timers.
        deleteHandler.removeCallbacks(voiceTimeoutRunnable)
        // After 3000 ms, the voice UI closes and listening stops, even if the user is still
        // speaking.
        deleteHandler.postDelayed(voiceTimeoutRunnable, 3000)
    }

    // Voice typing UI is closed automatically after the timeout
    val voiceTimeoutRunnable = Runnable {
        // Uses the root view current when the timeout fires. It does nothing if no view exists.
        currentRootView?.let { stopVoiceTypingUI(it) }
    }

    fun stopVoiceTypingUI(rootView: View) {

        // Returns early once voice typing is already closed, so onStartInputView and the timeout
        // can both call this safely.
        if (!isVoiceTyping) return

        isVoiceTyping = false

        // timer cancel
        deleteHandler.removeCallbacks(voiceTimeoutRunnable)

        speechRecognizer?.stopListening()
        rootView.findViewById<View>(R.id.voice_container)?.visibility = View.GONE
        rootView.findViewById<View>(R.id.voiceButton)?.visibility = View.VISIBLE
        // Restores whichever row suggestionModeOn selects, the same choice setSuggestionMode
        // makes.
        if (suggestionModeOn) rootView.findViewById<View>(R.id.suggestion_container)?.visibility =
            View.VISIBLE else rootView.findViewById<View>(R.id.utility_icons_container)?.visibility =
            View.VISIBLE
    }

    /**
     * Kept in a field so it can be unregistered before a new one is registered, and again in
     * onDestroy.
     */
    private var primaryClipListener: ClipboardManager.OnPrimaryClipChangedListener? = null
    private var clipboardManager: ClipboardManager? = null

    // ==========================================
    // 📋 System Clipboard -> Utility Bar Showing Logic
    // ==========================================
    private fun updateCopiedTextFromSystemClipboard(rootView: View) {
        // Any exception from reading the clipboard is logged and leaves the chip as it was.
        try {
            val clipData = clipboardManager?.primaryClip
            if (clipData != null && clipData.itemCount > 0) {
                // Only the first clip item is used. coerceToText also turns non-text items such as
                // URIs into text.
                val item = clipData.getItemAt(0)
                val copiedText =
                    item?.coerceToText(this)?.toString()

                // Empty text hides the chip but leaves lastCopiedText unchanged.
                if (!copiedText.isNullOrEmpty()) {
                    lastCopiedText = copiedText
                    showCopiedTextInUtilityBar(rootView, copiedText)
                } else {
                    hideCopiedTextInUtilityBar(rootView)
                }
            } else {
                hideCopiedTextInUtilityBar(rootView)
            }
        } catch (e: Exception) {
            Log.e("LightDemoKeyboard",
                "Error reading system clipboard",
                e)
        }
    }

    private fun showCopiedTextInUtilityBar(rootView: View, text: String) {
        val chip = rootView.findViewById<TextView>(R.id.copiedTextChip)
        val spaceView = rootView.findViewById<View>(R.id.utility_space)

        chip?.let {
            // Text 20 chars se bada ho toh truncate karenge
            val displayText =
                if (text.length > 20) "${text.substring(0, 20)}…" else text
            it.text = "📋 $displayText"
            it.visibility = View.VISIBLE
            // The chip takes the spacer's place in the bar. If there is no chip view, the spacer
            // is left as it is.
            spaceView?.visibility = View.GONE
        }
    }

    /**
     * Reverses showCopiedTextInUtilityBar: hides the chip and shows the spacer again.
     */
    private fun hideCopiedTextInUtilityBar(rootView: View) {
        val chip = rootView.findViewById<TextView>(R.id.copiedTextChip)
        val spaceView = rootView.findViewById<View>(R.id.utility_space)

        chip?.visibility = View.GONE
        spaceView?.visibility = View.VISIBLE
    }
}
