package com.oblaren.gbime.alph;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.oblaren.gbime.alph.alphabet.Alphabet26Layout;
import com.oblaren.gbime.alph.alphabet.Alphabet9Keyboard;
import com.oblaren.gbime.alph.alphabet.AlphabetEditKeyboard;
import com.oblaren.gbime.alph.alphabet.AlphabetInfo;
import com.oblaren.gbime.alph.alphabet.AlphabetKeyboard;
import com.oblaren.gbime.alph.alphabet.AlphabetSymbolCustomKeyboard;
import com.oblaren.gbime.alph.alphabet.AlphabetSymbolKeyboard;
import com.oblaren.gbime.alph.alphabet.HardPunctuationInputMethod;
import com.oblaren.gbime.alph.alphabet.NineKeyLayout;
import com.oblaren.gbime.alph.alphabet.NumberAlphabet;
import com.oblaren.gbime.alph.alphabet.SymbolLayout;
import com.oblaren.gbime.alph.dict.UserDictCache;
import com.oblaren.gbime.alph.fa.log.Logger;
import com.oblaren.gbime.alph.fa.settings.CustomSymbolActivity;
import com.oblaren.gbime.alph.fa.settings.QuickSettings;
import com.oblaren.gbime.alph.fa.settings.SettingLanguageActivity;
import com.oblaren.gbime.alph.fa.settings.Settings;
import com.oblaren.gbime.alph.fa.settings.SettingsActivity;
import com.oblaren.gbime.alph.fa.settings.SettingsDefault;
import com.oblaren.gbime.alph.fa.settings.UpdateChecker;
import com.oblaren.gbime.alph.handwrite.HandWriteInputMethod;
import com.oblaren.gbime.alph.handwrite.HandwriteSoftInputView;
import com.oblaren.gbime.alph.skin.SkinManager;
import com.oblaren.gbime.alph.text.TextUtil;
import com.oblaren.gbime.engine.CharClassifier;
import com.oblaren.gbime.engine.InputEngine;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.ConversationActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as its own key, candidate and skin listener. The views built in onCreateInputView and
 * onCreateCandidatesView get this service as their listener. onCreate publishes it in the static
 * instance field and as keyActionListener, through which multi-tap previews and commits come back
 * into onKey.
 */
public class GBIme extends InputMethodService implements KeyActionListener, CandidateActionListener, SkinListener
{
    public GBIme()
    {
        delayMs = 1000;
        // The handler gets this service. Delayed work in this class is posted to it as numbered
        // messages, and several callers first remove a pending message of the same number, so only
        // the newest one fires.
        handler = new GBImeHandler(this);
        needDeleteComposing = false;
        voiceInput = null;
    }

    /**
     * Ends a multi-tap run. The code last shown as a preview goes to onMultitapFinished, which
     * commits it through handleCharKey unless it is a smart key outside mode 7. pendingKeyCode and
     * slots 1 and 2 of pendingKeyCodes are zeroed so that a second call does nothing; slot 0 keeps
     * its 65504.
     */
    final void commitPendingKey()
    {
        if(pendingKeyCode != 0)
        {
            keyActionListener.onMultitapFinished(pendingKeyCode);
            pendingKeyCodes[1] = pendingKeyCodes[2] = pendingKeyCode = 0;
        }
    }

    /**
     * Forgets the last multi-tap key, so the next tap of any key starts a new cycle at its first
     * code. With lastKeyTime at -1, a real event time is never inside the interval. Any code still
     * being previewed is committed first.
     */
    private void resetMultiTap()
    {
        lastMultiTapKey = -1;
        multiTapIndex = 0;
        lastKeyTime = -1L;
        multiTapActive = false;
        commitPendingKey();
    }

    /**
     * repeatCount is the repeat count of the latest key-down, and key-up leaves it as it is. A
     * short press (down with count 0, then up) therefore runs handleShift from the key-up handler.
     * A held key reaches count 1 on its first repeat and opens the language menu once, and later
     * repeats do nothing. The key is always reported as consumed.
     */
    private boolean handlePoundKey()
    {
        if(repeatCount == 0)
            handleShift();
        else
        if(repeatCount == 1)
            showLanguageMenu();
        return true;
    }

    /**
     * Same short/held split as handlePoundKey: a short press opens the symbol view, and the first
     * repeat of a held key runs undoComposing.
     */
    private boolean handleStarKey()
    {
        if(repeatCount == 0)
            KeyboardSwitcher.showSymbolView();
        else
        if(repeatCount == 1)
            undoComposing();
        return true;
    }

    /**
     * Flag 3 is META_SHIFT_ON | META_ALT_ON, so the editor drops both shift and alt meta states.
     * The local alt cycle is cleared even when there is no connection.
     */
    final void clearMetaState()
    {
        if(getCurrentInputConnection() != null)
            getCurrentInputConnection().clearMetaKeyStates(3);
        altState = 0;
    }

    private boolean isAltActive()
    {
        return altState != 0;
    }

    private void resetShiftKey()
    {
        shiftKeyState = 0;
    }

    /**
     * True while the hardware shift key is down, in either its pressed (1) or pressed-and-used (2)
     * state.
     */
    private boolean isShiftKeyActive()
    {
        boolean flag;
        if(shiftKeyState != 0)
            flag = true;
        else
            flag = false;
        return flag;
    }

    /**
     * Chooses what the candidate strip shows and checks the cases in this order. A nonzero engine
     * state type shows predictions. Otherwise pending multi-tap alternates, then a symbol strip,
     * keep the strip shown. Failing those, the strip is hidden (auto-hide setting) or reset, and
     * inline composing is cleared. Every path ends with inputView.refresh(), so callers rely on
     * this after any change to shift, composing or candidates.
     */
    final void refreshCandidates()
    {
        Logger.logInfo("GBIme", "refreshCoinCandComp GBDecoderService.getInputMethodState() = " + InputEngine.getInputStateType());
        if(InputEngine.getInputStateType() != 0)
        {
            setCandidatesViewShown(true);
            candidateView.setCandidateProvider(predictCandidates);
            candidateView.showCandidates();
            List list = candidateView.getCandList();
            // With at least two candidates and an engine mode other than 17, a first candidate
            // that is Chinese text missing from the engine's database is passed over. The second
            // candidate becomes active, so space, centre or enter picks it instead.
            if(list.size() >= 2 && InputEngine.getInputMode() != 17)
            {
                String s = ((CandidateInfo)list.get(0)).getText();
                if(TextUtil.isChineseText(s) && !InputEngine.isInDatabase(s))
                    candidateView.setActiveCandidate(1);
            }
            // The composing popup appears only for input methods that have a composing view.
            // drawInlineComposing then writes the text shown inside the editor.
            if(inputMethod.hasComposingView())
                composingPopupHelper.show(composingView, activeCandidateContainer);
            drawInlineComposing();
        } else
        if(pendingOutputs != null)
        {
            setCandidatesViewShown(true);
            candidateView.showCandidates();
        } else
        if(candidateView.getCandidateProvider() == symbolCandidates)
        {
            setCandidatesViewShown(true);
            candidateView.showCandidates();
        } else
        {
            if(Settings.isAutoHiddenCandidate())
                setCandidatesViewShown(false);
            else
            if(candidateView != null)
                activeCandidateContainer.reset();
            if(inputMethod.hasComposingView())
                composingPopupHelper.show(composingView, activeCandidateContainer);
            // Empties the inline composing region, so no stale preview is left in the editor once
            // the engine has nothing.
            ComposingHelper.setComposing("", 1);
        }
        inputView.refresh();
    }

    /**
     * Ends an ongoing composition before views or input methods change. It acts only when the
     * engine state type is nonzero, so repeated calls do nothing. Clearing needDeleteComposing
     * stops a later commitComposition from deleting text for a buffer that no longer exists.
     */
    private void commitComposing()
    {
        if(InputEngine.getInputStateType() != 0)
        {
            ComposingHelper.clearComposing();
            InputEngine.resetInput();
            needDeleteComposing = false;
            refreshCandidates();
        }
    }

    /**
     * Posts message 1, carrying this service, 150 ms later instead of updating at once. It always
     * returns false, and no caller uses the result.
     */
    private boolean scheduleAutoCapUpdate()
    {
        handler.sendMessageDelayed(handler.obtainMessage(1, this), 150L);
        return false;
    }

    /**
     * Sets the keyboard's shift to follow the editor's caps mode at the cursor and records in
     * autoCapitalized whether a capital was expected. It returns true when the current shift state
     * differed from the wanted one.
     */
    final boolean updateAutoCap()
    {
        boolean flag = false;
        autoCapitalized = false;
        if(inputMethod.canAutoCap())
        {
            EditorInfo editorinfo = getCurrentInputEditorInfo();
            // Only fields with a nonzero input type in the text class qualify, so number, phone
            // and date fields never auto-capitalise.
            if(editorinfo != null && editorinfo.inputType != 0 && (InputType.TYPE_MASK_CLASS & editorinfo.inputType) == InputType.TYPE_CLASS_TEXT)
            {
                String s = InputEngine.getComposingText();
                // Auto-cap applies only when nothing, or at most one character, is being composed.
                // A longer composition keeps whatever shift is already set.
                if(InputEngine.getInputStateType() == 0 || s == null || s.length() <= 1)
                {
                    int i = keyboard.getShiftState();
                    // Shift state 2 is never overridden by auto-cap.
                    if(i != 2)
                    {
                        boolean flag2;
                        // A caps mode of 0 means no capital is expected, giving target 0; anything
                        // else gives target 1. For example, at the start of a sentence with shift
                        // state 0, j is 1, so setShiftState(1, true) runs and true is returned.
                        if(ComposingHelper.capsModeFor(editorinfo.inputType) == 0)
                            flag2 = true;
                        else
                            flag2 = false;
                        int j;
                        if(flag2)
                            j = 0;
                        else
                            j = 1;
                        autoCapitalized = !flag2;
                        if(i != j)
                        {
                            // While the hardware shift key is down, the state is left alone, yet
                            // the method still returns true to report the mismatch.
                            if(!isShiftKeyActive())
                                setShiftState(j, true);
                            flag = true;
                        }
                    }
                }
            }
        }
        return flag;
    }

    final void checkUpdate()
    {
        // The update cycle is in days and converted to milliseconds. A cycle of 7 gives 7 ×
        // 86,400,000 = 604,800,000 ms. The check starts only once more than that has passed since
        // the last recorded update time.
        if(System.currentTimeMillis() - Settings.getLastUpdateTime() > 1000L * 60L * 60L * 24L * Settings.getUpdateCycle())
            new UpdateChecker(this).checkUpdate();
    }

    /**
     * Writes the composing text into the editor. On the nine-key keyboard with candidates and
     * engine state type 1, it shows the active candidate in place of the raw input. It falls back
     * to the raw composing text when the engine state is 4 or the candidate is shorter: a
     * 3-character composing string with a 2-character active candidate shows the 3 raw characters.
     */
    private void drawInlineComposing()
    {
        Logger.logInfo("GBIme", "drawInlineComposing");
        String s = InputEngine.getComposingText();
        Logger.logWarning("GBIme", "composing2:" + s);
        String s1;
        if(candidateView != null && candidateView.getCandList().size() > 0 && InputEngine.getInputStateType() == 1 && (keyboard instanceof Alphabet9Keyboard))
        {
            s1 = candidateView.getActiveCandidate().getText();
            if(InputEngine.getInputState() == 4 || s1.length() < s.length())
                s1 = s;
        } else
        {
            s1 = s;
        }
        InputConnection inputconnection = getCurrentInputConnection();
        if(inputconnection != null)
            inputconnection.setComposingText(s1, 1);
    }

    /**
     * Chooses the input view from the mode: the soft view in normal mode, otherwise the hard
     * symbol view for HardPunctuationInputMethod or the hard input view. It then resets the view
     * and installs it through setInputView, which also records it as currentInputView.
     */
    private void refreshInputView()
    {
        if(inputMethod instanceof HardPunctuationInputMethod)
            inputView = inputNormalMode ? softInputView : hardSymbolView;
        else
            inputView = inputNormalMode ? softInputView : hardInputView;
        if((inputMethod instanceof HardPunctuationInputMethod) && !inputNormalMode)
            inputView.setVisibility(View.VISIBLE);
        else
            inputView.setVisibility(View.VISIBLE);
        inputView.reset();
        setInputView(inputView);
    }

    /**
     * Chooses the candidate container for the current mode and points candidateView at its list.
     * For HardPunctuationInputMethod outside normal mode, the container is set GONE but is still
     * installed and marked shown.
     */
    private void refreshCandidatesView()
    {
        if(inputMethod instanceof HardPunctuationInputMethod)
            activeCandidateContainer = inputNormalMode ? phraseCandidateContainer : phraseFixedCandidateContainer;
        else
            activeCandidateContainer = inputNormalMode ? phraseCandidateContainer : phraseFixedCandidateContainer;
        candidateView = activeCandidateContainer.getCandidatesView();
        if((inputMethod instanceof HardPunctuationInputMethod) && !inputNormalMode)
            activeCandidateContainer.setVisibility(View.GONE);
        else
            activeCandidateContainer.setVisibility(View.VISIBLE);
        activeCandidateContainer.reset();
        setCandidatesView(activeCandidateContainer);
        setCandidatesViewShown(true);
    }

    /**
     * The icon resource depends only on whether the input method is in mode 6. It is shown when
     * onEvaluateInputViewShown returns false and hidden otherwise.
     */
    private void updateStatusIcon()
    {
        int i;
        if(inputMethod.getInputMode() == 6)
            i = 2130837596;
        else
            i = 2130837586;
        if(!onEvaluateInputViewShown())
            showStatusIcon(i);
        else
            hideStatusIcon();
    }

    /**
     * Builds the hard-keyboard symbol view with up to 6 entries per row, fed by
     * symbolDataProvider. It is rebuilt on each onCreateInputView call.
     */
    private void initSymbolView()
    {
        hardSymbolView = (HardSymbolInputView)getLayoutInflater().inflate(2130903052, null);
        hardSymbolView.setRowMaxNumber(6);
        hardSymbolView.setDataProvider(symbolDataProvider);
        hardSymbolView.init();
        hardSymbolView.setCallback(new HardSymbolCallback(this));
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service context,
     * not from an activity.
     */
    final void openLanguageSettings()
    {
        Intent intent = new Intent();
        intent.setClass(this, SettingLanguageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Maps key codes to their output strings, skipping -1 entries and codes the keyboard has no
     * text for. For codes {97, 98, -1}, at most two strings come back. The shared outputTexts list
     * is cleared and returned, so each call replaces what an earlier caller holds.
     */
    private List toOutputTexts(int codes[])
    {
        outputTexts.clear();
        int i = 0;
        int j = codes.length;
        while(i < j) 
        {
            if(codes[i] != -1)
            {
                String s = keyboard.keyToOutputText(codes[i]);
                if(s != null)
                    outputTexts.add(s);
            }
            i++;
        }
        return outputTexts;
    }

    /**
     * Applies a shift state in a fixed order: the keyboard model first, then the view's shifted
     * flag (any nonzero state counts as shifted), then the engine, then a candidate refresh.
     * Without a keyboard view, the keyboard's own flag is set instead.
     */
    private void setShiftState(int i, boolean flag)
    {
        keyboard.setShiftState(i, flag);
        if(keyboardView != null)
        {
            inputView.refresh();
            GBKeyboardView gbkeyboardview = keyboardView;
            boolean flag1;
            if(keyboard.getShiftState() != 0)
                flag1 = true;
            else
                flag1 = false;
            gbkeyboardview.setShifted(flag1);
        } else
        {
            AbstractGBKeyboard keyboard1 = keyboard;
            boolean flag2;
            if(keyboard.getShiftState() != 0)
                flag2 = true;
            else
                flag2 = false;
            keyboard1.setShifted(flag2);
        }
        InputEngine.setShiftState(i, flag);
        refreshCandidates();
    }

    /**
     * Handles one hardware key on the full-keyboard path. The keyboard maps the physical key to an
     * internal code: -1 means the key has no mapping and goes to handleSystemKey. Delete, enter,
     * shift, next-keyboard and language codes have their own handlers, and everything else becomes
     * a character through onKey.
     */
    private boolean handleAlphabetKey(int i, KeyEvent keyevent)
    {
        boolean flag = true;
        int j = keyboard.phyKeyToGBKey(i, keyevent);
        switch(j)
        {
        case -1:
            flag = handleSystemKey(i, keyevent);
            break;

        case 65504:
            flag = handleDelete(null, false);
            break;

        case 65506:
            flag = handleEnter(i, keyevent);
            break;

        case 65507:
            flag = handleShiftKey(i, keyevent);
            break;

        case 65520:
            KeyboardSwitcher.switchToNextKeyboard();
            break;

        case 65521:
            flag = toggleLanguage();
            break;

        default:
            // With alt active, the platform handles the key. In alt state 1, message 2 is posted
            // 100 ms later.
            if(isAltActive())
            {
                flag = super.onKeyDown(i, keyevent);
                if(altState == 1)
                    handler.sendMessageDelayed(handler.obtainMessage(2, this), 100L);
                break;
            }
            // Meta states are cleared before a normal key, so a stale alt or shift in the editor
            // does not alter it.
            clearMetaState();
            // If a printing key is pressed in mode 7 while shift is held but not yet used, the key
            // becomes a one-shot capital: state 2 marks the shift as used, and finishKeyUp drops
            // it when shift is released.
            if(shiftKeyState == 1 && keyevent.isPrintingKey() && inputMethod.getInputMode() == 7)
            {
                shiftKeyState = 2;
                setShift(1);
            }
            if(inputMethod.getInputMode() == 6 && keyboard.isSmartkey(j))
            {
                onKey(j, null, null, false);
                break;
            }
            onKey(j, null, null, false);
            break;
        }
        return flag;
    }

    /**
     * Feeds a key to the input engine for prediction. It returns false when the engine took the
     * key, which lets onKey's finishOnKey request a key redraw, and true when the key was refused
     * or sent on as a plain key event.
     */
    private boolean handleSmartKey(int i, CharSequence label)
    {
        boolean flag = true;
        Logger.logInfo("GBIme", "handleGBSmartKey primaryCode = " + i);
        candidateView.setCandidateProvider(predictCandidates);
        // At 31 composing characters or more the key is dropped. When popup candidates are
        // enabled, message 206 is removed and re-posted 200 ms later, so a burst of presses
        // triggers it once.
        if(InputEngine.getComposingText().length() >= maxComposingLength)
        {
            if(SettingsDefault.enablePopupCandidate)
            {
                handler.removeMessages(206);
                handler.sendMessageDelayed(handler.obtainMessage(206), 200L);
            }
        } else
        {
            boolean taken;
            // A string key is fed to the engine one character at a time. Each character is fed
            // even after an earlier one was refused, and taken ends true if any character was
            // accepted.
            if(CharClassifier.isStringKey(i))
            {
                String s = keyboard.keyToOutputText(i);
                if(!TextUtils.isEmpty(s))
                {
                    int j = s.length();
                    taken = false;
                    for(int k = 0; k < j; k++)
                    {
                        char c = s.charAt(k);
                        if(!InputEngine.handleKey(c, String.valueOf(c)) && !taken)
                            taken = false;
                        else
                            taken = true;
                    }
                } else
                {
                    taken = false;
                }
            } else
            {
                taken = InputEngine.handleKey(i, label);
            }
            // On success, the candidates are redrawn and a one-shot shift is dropped, because the
            // letter has been typed.
            if(taken)
            {
                refreshCandidates();
                resetOneShotShift(false);
                flag = false;
            } else
            {
                // A key the engine refuses reaches the editor as a down-up key event for its
                // mapped code.
                sendDownUpKeyEvents(CharClassifier.toKeyEventCode(i));
            }
        }
        return flag;
    }

    /**
     * Cycles through the letters on a digit key. Taps of the same key within MULTITAP_INTERVAL
     * advance through its codes, and the current one is shown as a composing preview until the
     * timeout or another key commits it. For a key with codes a, b, c: taps give a, b, c, then a
     * again. Holding the key jumps straight to c.
     */
    private boolean handleMultiTap(KeyEvent keyevent, int i)
    {
        long l = keyevent.getEventTime();
        // Subtracting 48 maps codes 48 to 57 onto indexes 0 to 9 of getKey0to9. handleT9KeyUp
        // passes 48 for the 0 key.
        int j = i - 48;
        if(j != lastMultiTapKey)
            resetMultiTap();
        Key phonekey = ((Alphabet9Keyboard)keyboard).getKey0to9()[j];
        int codes[] = phonekey.codes;
        int k = codes[0];
        if(codes.length > 1)
        {
            multiTapActive = true;
            // A repeat tap of the same key advances the index modulo the code count; a held key
            // (repeat count 1 or more) jumps to the last code.
            if(l < lastKeyTime + KeyboardView.MULTITAP_INTERVAL && j == lastMultiTapKey)
            {
                if(keyevent.getRepeatCount() >= 1)
                    multiTapIndex = codes.length - 1;
                else
                    multiTapIndex = (multiTapIndex + 1) % codes.length;
            } else
            {
                // -1 marks the first tap of a new cycle. It becomes 0 below without the 65504 call
                // that later taps make, and any preview from an earlier key is committed before
                // the new one starts.
                multiTapIndex = -1;
                commitPendingKey();
            }
        } else
        if(l > lastKeyTime + KeyboardView.MULTITAP_INTERVAL || j != lastMultiTapKey)
        {
            resetMultiTap();
        }
        if(multiTapActive)
        {
            if(multiTapIndex != -1)
            {
                // Slot 2 takes the previous code and slot 1 the new one. The array goes with code
                // 65504 to onKey, and handleDelete inspects slots 1 and 2 to decide whether this
                // multi-tap delete applies.
                pendingKeyCodes[2] = pendingKeyCodes[1];
                pendingKeyCodes[1] = codes[multiTapIndex];
                keyActionListener.onKey(65504, pendingKeyCodes, phonekey.text, multiTapActive);
            } else
            {
                multiTapIndex = 0;
                pendingKeyCodes[1] = codes[multiTapIndex];
            }
            // The chosen code becomes pendingKeyCode and is previewed through onKey with the
            // multi-tap flag, so commitKeyText keeps it as composing. Message 300 is removed and
            // re-posted one interval later, so only the timer for the last tap remains.
            int i1 = codes[multiTapIndex];
            pendingKeyCode = i1;
            keyActionListener.onKey(i1, codes, phonekey.text, multiTapActive);
            keyActionListener.onKeyCommitted(i1);
            handler.removeMessages(300);
            handler.sendMessageDelayed(handler.obtainMessage(300), KeyboardView.MULTITAP_INTERVAL);
        } else
        {
            // A single-code key is sent as a finished key, with no preview and no timer.
            keyActionListener.onKey(k, null, phonekey.text, multiTapActive);
            keyActionListener.onKeyCommitted(k);
        }
        lastMultiTapKey = j;
        lastKeyTime = l;
        return true;
    }

    private boolean handleDelete(int codes[], boolean multitap)
    {
        // A multi-tap delete does nothing in mode 7. In mode 6 it proceeds only if the
        // code array is null or shorter than 3, or either of the last two tapped codes is a smart
        // key. Plain deletes always proceed.
        if((inputMethod.getInputMode() != 7 || !multitap) && (inputMethod.getInputMode() != 6 || !multitap || codes == null || codes.length <= 2 || keyboard.isSmartkey(codes[1]) || keyboard.isSmartkey(codes[2])))
        {
            // pressCount counts deletes the engine accepted since the last onPress or onKeyUp.
            // From the 6th such delete on, each one also resets the engine input and adds to
            // overflowCount. overflowCount goes above 6 on the 12th accepted delete, and from then
            // on InputTracker.onLongDelete runs each time. Multi-tap deletes do not advance
            // pressCount.
            if(InputEngine.handleKey(65504, null))
            {
                if(!multitap)
                    pressCount++;
                if(pressCount > 5)
                {
                    InputEngine.resetInput();
                    overflowCount++;
                }
                // A plain delete always redraws the candidates. A multi-tap delete redraws them
                // only when slot 1 is not a smart key and slot 2 is.
                if(!multitap || codes != null && codes.length > 2 && !keyboard.isSmartkey(codes[1]) && keyboard.isSmartkey(codes[2]))
                    refreshCandidates();
                if(overflowCount > 6)
                    InputTracker.onLongDelete();
            } else
            {
                // The engine had nothing to delete, so a KEYCODE_DEL (67) event goes to the editor
                // instead, and the strip drops what the engine no longer offers (a next-word list).
                sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
                refreshCandidates();
                InputTracker.countCommit();
            }
            // Only plain deletes schedule an auto-cap update, since a multi-tap delete is part of
            // replacing a preview.
            if(!multitap)
                scheduleAutoCapUpdate();
            // Also closes the expanded candidate list if it was showing.
            restoreCandidates();
        }
        return true;
    }

    /**
     * True when the shown keyboard view is displaying the edit keyboard. onUpdateSelection then
     * leaves composing alone, and toggleLanguage returns to the alphabet keyboard.
     */
    private boolean isEditKeyboardShown()
    {
        return keyboardView != null && keyboardView.getKeyboard() == editKeyboard;
    }

    // Removes the space added after an auto-spaced commit, unless the next key keeps it.
    private void removeAutoSpace(boolean keepSpace)
    {
        // Only the one character before the cursor is checked, and it is deleted only if it is a
        // space. spacePending is cleared either way. commitKeyText passes whether the key is a
        // letter, so after "word " a comma gives "word," while a letter keeps the space. onText
        // keeps the space for texts of two characters or more.
        if(spacePending)
        {
            InputConnection inputconnection = ComposingHelper.getConnection();
            if(inputconnection != null)
            {
                CharSequence before = inputconnection.getTextBeforeCursor(1, 0);
                if(before != null && before.length() > 0 && before.charAt(0) == ' ' && !keepSpace)
                    inputconnection.deleteSurroundingText(1, 0);
            }
            spacePending = false;
        }
    }

    /**
     * Handles one hardware key on the 12-key path. Delete and enter map directly. Digits, star and
     * pound are decided by the input method type and mode. Short presses of star, pound and 0 are
     * left to handleT9KeyUp, and key-down here only reacts to their first repeat.
     */
    private boolean handleT9Key(int i, KeyEvent keyevent)
    {
        boolean flag = true;
        Logger.logInfo("", "handleT9Keyboard keyCode: " + i + " mCurrentInputMethod: " + inputMethod);
        int j = keyboard.phyKeyToGBKey(i, keyevent);
        switch(j)
        {
        case 65504:
            flag = handleDelete(null, false);
            break;

        case 65506:
            flag = handleEnter(i, keyevent);
            break;

        default:
            // KEYCODE_0 through KEYCODE_POUND covers digits, star and pound. Any of them brings
            // the window up and leaves soft mode, so typing on the hardware keypad switches to the
            // hard views.
            if(i >= KeyEvent.KEYCODE_0 && i <= KeyEvent.KEYCODE_POUND)
            {
                if(!isShowInputRequested())
                    showWindow(true);
                if(inputNormalMode)
                    toggleSoftMode();
            }
            if(inputMethod instanceof NineKeyLayout)
            {
                // In mode 6, digit keys that are smart keys go straight to onKey as prediction
                // input, and other digits cycle through handleMultiTap.
                if(inputMethod.getInputMode() == 6)
                {
                    if(i == KeyEvent.KEYCODE_STAR)
                    {
                        if(repeatCount == 1)
                            handleStarKey();
                        break;
                    }
                    if(i == KeyEvent.KEYCODE_POUND)
                    {
                        if(repeatCount == 1)
                            handlePoundKey();
                        break;
                    }
                    if(i == KeyEvent.KEYCODE_0)
                    {
                        if(repeatCount == 1)
                            onKey(48, null, null, false);
                        break;
                    }
                    if(i >= KeyEvent.KEYCODE_1 && i <= KeyEvent.KEYCODE_9)
                    {
                        if(keyboard.isSmartkey(j))
                        {
                            onKey(j, null, null, false);
                            break;
                        }
                        flag = handleMultiTap(keyevent, j);
                        break;
                    }
                    // Any other key ends the multi-tap run first, so a previewed letter is
                    // committed before the key is handled as a system key.
                    resetMultiTap();
                    flag = handleSystemKey(i, keyevent);
                    break;
                }
                // Outside mode 6, a held star opens the settings dialog and a held pound opens the
                // language menu; the 1-9 keys always use multi-tap.
                if(i == KeyEvent.KEYCODE_STAR)
                {
                    if(repeatCount == 1)
                        showSettingDialog();
                    break;
                }
                if(i == KeyEvent.KEYCODE_POUND)
                {
                    if(repeatCount == 1)
                        showLanguageMenu();
                    break;
                }
                if(i == KeyEvent.KEYCODE_0)
                {
                    if(repeatCount == 1)
                        onKey(48, null, null, false);
                    break;
                }
                if(i >= KeyEvent.KEYCODE_1 && i <= KeyEvent.KEYCODE_9)
                {
                    flag = handleMultiTap(keyevent, j);
                    break;
                }
                resetMultiTap();
                flag = handleSystemKey(i, keyevent);
                break;
            }
            // The hard symbol view handles keys itself when it exists; otherwise the platform
            // does.
            if(inputMethod instanceof HardPunctuationInputMethod)
            {
                flag = hardSymbolView != null ? hardSymbolView.onKeyDown(i, keyevent) : super.onKeyDown(i, keyevent);
                break;
            }
            if(i == KeyEvent.KEYCODE_STAR)
            {
                if(repeatCount == 1)
                    handleStarKey();
                break;
            }
            if(i == KeyEvent.KEYCODE_POUND)
            {
                if(repeatCount == 1)
                    handlePoundKey();
                break;
            }
            flag = handleSystemKey(i, keyevent);
            break;
        }
        return flag;
    }

    /**
     * Applies dead-key composition before output. A dead key alone is stored and nothing is output
     * yet. Dead key then base letter: composeKey gives the combined code, or 0, in which case both
     * are emitted separately. Two dead keys in a row: the first is emitted plainly and the second
     * goes through as typed.
     */
    private boolean handleCharKey(int i, int codes[], CharSequence label, boolean flag)
    {
        int j = keyboard.isDeadKey(i);
        boolean flag1;
        if(j != 0)
        {
            if(pendingDeadKey != 0)
            {
                handleOtherKey(pendingDeadKey, codes, label, false);
                flag1 = handleOtherKey(j, codes, label, flag);
                pendingDeadKey = 0;
            } else
            {
                flag1 = setDeadKey(j);
            }
        } else
        if(pendingDeadKey != 0)
        {
            int k = keyboard.composeKey(pendingDeadKey, i);
            if(k != 0)
            {
                flag1 = handleOtherKey(k, codes, label, flag);
                pendingDeadKey = 0;
            } else
            {
                handleOtherKey(pendingDeadKey, codes, label, false);
                flag1 = handleOtherKey(i, codes, label, flag);
                pendingDeadKey = 0;
            }
        } else
        {
            flag1 = handleOtherKey(i, codes, label, flag);
        }
        // Any character key ends the grace period of an auto-inserted space.
        spacePending = false;
        return flag1;
    }

    // Drops a one-shot shift after a key has been typed.
    private void resetOneShotShift(boolean flag)
    {
        Logger.logWarning("GBIme", "shiftState: " + shiftKeyState);
        if(inputMethod.canAdvanceCap() && !isShiftKeyActive() && keyboard.getShiftState() == 1)
            setShiftState(0, flag);
    }

    /**
     * On the full-keyboard path, releasing shift resets shiftKeyState. State 2 (shift held for a
     * key in mode 7 or held with repeats) also drops the one-shot shift. All key-ups still reach
     * the platform.
     */
    private boolean finishKeyUp(int i, KeyEvent keyevent)
    {
        boolean flag;
        if(i != KeyEvent.KEYCODE_SHIFT_LEFT && i != KeyEvent.KEYCODE_SHIFT_RIGHT)
        {
            flag = super.onKeyUp(i, keyevent);
        } else
        {
            if(shiftKeyState == 2)
            {
                shiftKeyState = 0;
                resetOneShotShift(true);
            } else
            {
                shiftKeyState = 0;
            }
            flag = super.onKeyUp(i, keyevent);
        }
        return flag;
    }

    /**
     * In mode 6, smart keys go to the engine. A non-smart key typed while composing (state type 1)
     * first ends the composition: a digit through handleEnter, which commits the raw composing
     * text or the active candidate, and anything else through handleSpace(false), which commits
     * the active candidate without an auto space. The key is committed after that.
     */
    private boolean handleOtherKey(int i, int codes[], CharSequence label, boolean flag)
    {
        Logger.logInfo("GBIme", "handleOtherKey mCurrentInputMethod.getInputMode() = " + inputMethod.getInputMode());
        boolean flag1;
        if(inputMethod.getInputMode() == 6)
        {
            if(keyboard.isSmartkey(i))
            {
                flag1 = handleSmartKey(i, label);
            } else
            {
                if(InputEngine.getInputStateType() == 1)
                    if(Character.isDigit(i))
                        handleEnter(65506, null);
                    else
                        handleSpace(false);
                flag1 = commitKeyText(i, codes, label, flag);
            }
        } else
        {
            flag1 = commitKeyText(i, codes, label, flag);
        }
        return flag1;
    }

    /**
     * Key-up on the 12-key path runs the short-press actions that key-down skipped, but only when
     * the last key-down had repeat count 0.
     */
    private boolean handleT9KeyUp(int i, KeyEvent keyevent)
    {
        if(inputMethod instanceof NineKeyLayout)
        {
            if(repeatCount == 0)
            {
                if(i == KeyEvent.KEYCODE_POUND)
                    return handlePoundKey();
                if(i == KeyEvent.KEYCODE_STAR)
                    return handleStarKey();
                if(i == KeyEvent.KEYCODE_0)
                {
                    // The 0 key types 0 when the keyboard defines a letter for code 48 and acts as
                    // space otherwise. While default predictions are active, it goes straight to
                    // onKey. Otherwise mode 6 types it directly and other modes multi-tap it.
                    boolean flag = ((Alphabet9Keyboard)keyboard).hasLetter(48);
                    if(candidateView != null && candidateView.getActiveCandidate() != null && (candidateView.getCandidateProvider() instanceof DefaultCandidateProvider))
                    {
                        if(flag)
                            onKey(48, null, null, false);
                        else
                            onKey(65505, null, null, false);
                    } else
                    if(flag)
                    {
                        if(inputMethod.getInputMode() == 6)
                            onKey(48, null, null, false);
                        else
                            handleMultiTap(keyevent, 48);
                    } else
                    {
                        onKey(65505, null, null, false);
                    }
                    return true;
                }
            }
        } else
        if(inputMethod instanceof HardPunctuationInputMethod)
        {
            if(hardSymbolView != null)
                return hardSymbolView.onKeyUp(i, keyevent);
        } else
        if(repeatCount == 0)
        {
            if(i == KeyEvent.KEYCODE_POUND)
                return handlePoundKey();
            if(i == KeyEvent.KEYCODE_STAR)
                return handleStarKey();
        }
        return super.onKeyUp(i, keyevent);
    }

    private boolean commitKeyText(int i, int codes[], CharSequence label, boolean multitap)
    {
        // The output text is looked up before the auto space is handled. The space survives only
        // when the key is a letter.
        String s = keyboard.keyToOutputText(i);
        removeAutoSpace(Character.isLetter(i));
        // multitap set means a multi-tap preview. The text stays as composing, and the alternates
        // become phrase candidates with the matching one active. Otherwise the text is committed
        // and the one-shot shift is dropped.
        if(multitap)
        {
            ComposingHelper.setComposing(s, 1);
            if(codes != null)
            {
                // pendingOutputs is set before refreshCandidates, so that with the engine at state
                // type 0 the strip still shows the alternates.
                pendingOutputs = toOutputTexts(codes);
                phraseCandidates.setCandidates(pendingOutputs);
                candidateView.setCandidateProvider(phraseCandidates);
                refreshCandidates();
                int j = pendingOutputs.size();
                // The first alternate equal to the previewed text becomes active; if none matches,
                // the strip's default active entry stays.
                for(int k = 0; k < j; k++)
                {
                    if(((String)pendingOutputs.get(k)).equals(s))
                    {
                        candidateView.setActiveCandidate(k);
                        return true;
                    }
                }
                return true;
            }
        } else
        {
            // A plain commit also clears pendingOutputs, so the next refresh no longer keeps the
            // multi-tap strip.
            ComposingHelper.commitText(s, 1);
            resetOneShotShift(true);
            scheduleAutoCapUpdate();
            pendingOutputs = null;
            refreshCandidates();
        }
        return true;
    }

    /**
     * Space either confirms the composition or types a space. While composing (state type 1), it
     * selects the active candidate and commits it, with a trailing space when autoSpace allows.
     * The return is true only for the plain-space path.
     */
    private boolean handleSpace(boolean autoSpace)
    {
        boolean plainSpace = false;
        if(InputEngine.getInputStateType() == 1)
        {
            InputEngine.onCandidateSelected(candidateView.getActiveCandidate());
            commitComposition(autoSpace);
            refreshCandidates();
        } else
        {
            if(InputEngine.getInputStateType() == 2)
                ;
            // With double-space on, a space typed after "letter + space" replaces that space with
            // ". " in one batch edit: "hi " becomes "hi. ". With double-space on but no
            // connection, nothing is sent.
            if(Settings.isDoubleSpace())
            {
                InputConnection inputconnection = getCurrentInputConnection();
                if(inputconnection != null)
                {
                    CharSequence before = inputconnection.getTextBeforeCursor(2, 0);
                    if(before != null && before.length() == 2 && Character.isLetter(before.charAt(0)) && before.charAt(1) == ' ')
                    {
                        inputconnection.beginBatchEdit();
                        inputconnection.deleteSurroundingText(1, 0);
                        inputconnection.commitText(". ", 1);
                        inputconnection.endBatchEdit();
                    } else
                    {
                        sendKeyChar(' ');
                    }
                }
            } else
            {
                sendKeyChar(' ');
            }
            plainSpace = true;
        }
        return plainSpace;
    }

    /**
     * Commits the engine's final text, optionally adding an auto space that removeAutoSpace may
     * later take back. An empty final text commits nothing, but the one-shot shift is still
     * dropped.
     */
    private void commitComposition(boolean autoSpace)
    {
        String s = InputEngine.getUpScreenText();
        spacePending = false;
        if(!s.equals(""))
        {
            // The auto space is added only when default predictions are showing, never for phrase
            // or symbol strips.
            if(autoSpace && (candidateView.getCandidateProvider() instanceof DefaultCandidateProvider))
            {
                s = s + " ";
                spacePending = true;
            }
            InputConnection inputconnection = getCurrentInputConnection();
            if(inputconnection != null)
            {
                inputconnection.beginBatchEdit();
                // needDeleteComposing is set by onUpdateSelection after it rebuilt a composition
                // from text already in the editor.
                if(needDeleteComposing)
                {
                    // Covers the composing buffer, plus the space that follows it when the
                    // auto-space takes its place. For example, a 4-character buffer followed by a
                    // space deletes 5 characters after the cursor, and one followed by a comma 4.
                    int i = ComposingHelper.getComposingBuffer().length();
                    CharSequence after = inputconnection.getTextAfterCursor(i + 1, 0);
                    if(spacePending && after != null && after.length() > i && after.charAt(i) == ' ')
                        i++;
                    if(i > 0)
                        inputconnection.deleteSurroundingText(0, i);
                    needDeleteComposing = false;
                }
                inputconnection.commitText(s, 1);
                inputconnection.endBatchEdit();
                // Marks the selection change this commit causes, so onUpdateSelection doesn't take
                // it as the user moving the cursor.
                ignoreSelectionUpdate = true;
            }
        }
        resetOneShotShift(true);
    }

    /**
     * Cycles the shift state. With advancing caps, each press goes 0 → 1 → 2 → 0; without it, 0 ↔
     * 2. A held hardware shift in mode 7 instead sets state 1 and marks it used (2), so releasing
     * it drops the shift. A fresh hardware press records shiftKeyState 1; soft presses pass a null
     * event and leave it alone.
     */
    private boolean handleShiftKey(int i, KeyEvent keyevent)
    {
        if(keyevent != null && keyevent.getRepeatCount() > 0)
        {
            if(inputMethod.getInputMode() == 7)
            {
                setShift(1);
                shiftKeyState = 2;
                super.onKeyDown(i, keyevent);
            }
        } else
        if(inputMethod.canAdvanceCap())
        {
            int j = keyboard.getShiftState();
            if(j == 0)
                setShift(1);
            else
            if(j == 1)
                setShift(2);
            else
                setShift(0);
        } else
        if(keyboard.getShiftState() == 0)
        {
            setShift(2);
        } else
        {
            setShift(0);
        }
        if(keyevent != null && keyevent.getRepeatCount() == 0)
        {
            shiftKeyState = 1;
            super.onKeyDown(i, keyevent);
        }
        return true;
    }

    /**
     * Each fresh alt press advances altState 0 → 1 → 2 → 0. A held alt stays at 1.
     */
    private boolean handleAltKey(int i, KeyEvent keyevent)
    {
        if(keyevent.getRepeatCount() == 0)
            altState = (altState + 1) % 3;
        else
            altState = 1;
        Logger.logWarning("GBIme", "altState: " + altState);
        return super.onKeyDown(i, keyevent);
    }

    /**
     * Stores the dead key to combine with the next character and reports it consumed.
     */
    private boolean setDeadKey(int i)
    {
        pendingDeadKey = i;
        return true;
    }

    /**
     * Handles keys that aren't characters. Digits pick a candidate while composing, and the D-pad
     * moves within candidates. Alt runs its own cycle. Back deletes while composing when
     * handleBackAsDel is set. A first back press leaves a symbol layout or closes voice input, and
     * everything else goes to the platform.
     */
    private boolean handleSystemKey(int i, KeyEvent keyevent)
    {
        boolean flag = true;
        if((i < KeyEvent.KEYCODE_0 || i > KeyEvent.KEYCODE_9 || !selectCandidateByNumber(i)) && (i < KeyEvent.KEYCODE_DPAD_UP || i > KeyEvent.KEYCODE_DPAD_CENTER || !handleDpadKey(i)))
        {
            if(i != KeyEvent.KEYCODE_ALT_LEFT && i != KeyEvent.KEYCODE_ALT_RIGHT)
            {
                boolean isBack = keyevent.getKeyCode() == KeyEvent.KEYCODE_BACK;
                boolean firstPress = keyevent.getRepeatCount() == 0;
                if(isBack && SettingsDefault.handleBackAsDel && InputEngine.getInputStateType() != 0)
                {
                    handleDelete(null, false);
                } else
                {
                    if(isBack && firstPress)
                    {
                        if(inputMethod instanceof SymbolLayout)
                        {
                            switchKeyboard();
                            return flag;
                        }
                        if(voiceInput != null && voiceInput.isShowing())
                        {
                            hideVoiceInput();
                            return flag;
                        }
                        UsageTracker.recordEvent("press_back");
                    }
                    flag = super.onKeyDown(i, keyevent);
                }
            } else
            {
                flag = handleAltKey(i, keyevent);
            }
        }
        return flag;
    }

    public static int getProcessId()
    {
        return android.os.Process.myPid();
    }

    /**
     * Number keys choose candidates on the current page: KEYCODE_1 gives index 0, KEYCODE_9 index
     * 8. KEYCODE_0 gives -1 and is ignored. While composing, the key is consumed even when the
     * index is out of range.
     */
    private boolean selectCandidateByNumber(int i)
    {
        boolean flag;
        if(InputEngine.getInputStateType() == 0)
        {
            flag = false;
        } else
        {
            int j = i - KeyEvent.KEYCODE_0 - 1;
            if(j < candidateView.getCandListSize() && j >= 0)
                onChooseCandInfo(candidateView.getCandidateInfoById(j), candidateView);
            flag = true;
        }
        return flag;
    }

    /**
     * With composing text, enter commits the raw text when the input method allows it, or
     * otherwise the active candidate. Without composing, a soft enter sends '\n' and a hardware
     * one goes to the platform.
     */
    private boolean handleEnter(int i, KeyEvent keyevent)
    {
        boolean flag = true;
        String s = InputEngine.getComposingText();
        if(s != null && s.length() > 0)
        {
            if(inputMethod.canComposingUpScreen())
            {
                ComposingHelper.commitText(s, 1);
                InputEngine.resetInput();
                needDeleteComposing = false;
                resetOneShotShift(true);
                refreshCandidates();
            } else
            {
                flag = handleSpace(false);
            }
        } else
        if(keyevent == null)
        {
            sendKeyChar('\n');
        } else
        {
            flag = super.onKeyDown(i, keyevent);
        }
        return flag;
    }

    /**
     * Moves through candidates only while composing. With an empty list the key is not consumed.
     * Up at the first candidate acts as the enter code. With handleUpdownAsLeftright, up and down
     * move left and right. Left wraps from the first candidate to the last.
     */
    private boolean handleDpadKey(int i)
    {
        boolean flag = false;
        if(InputEngine.getInputStateType() != 0)
        {
            if(candidateView != null && candidateView.getCandListSize() <= 0)
            {
                Logger.logInfo("GBIme", "input state: " + InputEngine.getInputState());
            } else
            if(i == KeyEvent.KEYCODE_DPAD_UP && candidateView.getActiveCandidateIndex() <= 0)
            {
                onKey(65506, null, null, false);
                flag = true;
            } else
            {
                if(SettingsDefault.handleUpdownAsLeftright)
                {
                    switch(i)
                    {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        if(!candidateView.activeCursorLeft())
                        {
                            int j = candidateView.getCandListSize();
                            candidateView.setActiveCandidate(j - 1);
                        }
                        return true;

                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        candidateView.activeCursorRight();
                        return true;

                    default:
                        break;
                    }
                }
                switch(i)
                {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if(candidateView.canTurnPrevPage())
                        candidateView.scrollPrevPage();
                    flag = true;
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if(candidateView.canTurnNextPage())
                        candidateView.scrollNextPage();
                    flag = true;
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if(!candidateView.activeCursorLeft())
                    {
                        int k = candidateView.getCandListSize();
                        candidateView.setActiveCandidate(k - 1);
                    }
                    flag = true;
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    candidateView.activeCursorRight();
                    flag = true;
                    break;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                    CandidateInfo candidateinfo = candidateView.getActiveCandidate();
                    if(candidateinfo != null)
                        onChooseCandInfo(candidateinfo, candidateView);
                    flag = true;
                    break;

                default:
                    break;
                }
            }
        }
        return flag;
    }

    private void scheduleUpdateCheck(int delay)
    {
        // Posts message 500 after delay milliseconds; onStartInputView uses 100 ms.
        handler.sendMessageDelayed(handler.obtainMessage(500), delay);
    }

    private void openCustomSymbol(int i)
    {
        Intent intent = new Intent();
        intent.setClass(this, CustomSymbolActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("code", i);
        startActivity(intent);
    }

    public static GBIme getInstance()
    {
        return instance;
    }

    public View getKeyboardView()
    {
        return keyboardView;
    }

    public CandidateContainer getActiveCandidateContainer()
    {
        return activeCandidateContainer;
    }

    public QuickSettings getQuickSettings()
    {
        return quickSettings;
    }

    public AlphabetSymbolCustomKeyboard getCustomSymbolKeyboard()
    {
        return customSymbolKeyboard;
    }

    public void showVoiceInput()
    {
        commitComposing();
        try
        {
            // Created once and reused. The anchor is quick settings when shown, otherwise the
            // keyboard view. A panel that can't be built or started is dropped.
            if(voiceInput == null)
                voiceInput = new VoiceInput(this, getQuickSettings().isShow() ? getQuickSettings() : getKeyboardView(), getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
            voiceInput.start();
            UsageTracker.recordEvent("use_voice");
        }
        catch(Exception exception)
        {
            Logger.logWarning("GBIme", "voice input: " + exception);
            voiceInput = null;
        }
    }

    public void hideVoiceInput()
    {
        if(voiceInput != null)
            voiceInput.stop();
        refreshInputView();
    }

    public void showFeedback()
    {
        Logger.logInfo("GBIme", "showFeedBackActivity");
        Intent intent = new Intent();
        intent.setClass(this, ConversationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void undoComposing()
    {
        // Composing of more than one character commits the last candidate, and anything else
        // opens the settings dialog.
        if(InputEngine.getInputStateType() == 1 && InputEngine.getComposingText().length() > 1)
        {
            InputEngine.selectLastCandidate();
            commitComposition(false);
            refreshCandidates();
        } else
        {
            showSettingDialog();
        }
    }

    @Override
    public void onMultitapFinished(int i)
    {
        if(inputMethod.getInputMode() == 7 || !keyboard.isSmartkey(i))
            handleCharKey(i, null, new String(new char[] {
                (char)i
            }), false);
    }

    /**
     * Handles one key code from a soft keyboard, multi-tap or hardware handler. If the input
     * method's beginOnKey reports the key as unhandled, nothing else happens. flag marks a
     * multi-tap preview and is passed to the delete and character paths. Their result goes to
     * finishOnKey, whose redraw request is honoured only when that result is false.
     */
    @Override
    public void onKey(int i, int codes[], CharSequence label, boolean flag)
    {
        long l = System.currentTimeMillis();
        Alphabet alphabet = inputMethod;
        GBKeyboardView gbkeyboardview = keyboardView;
        KeyResult keyresult = alphabet.beginOnKey(i, false, flag);
        if(keyresult.needsRedraw() && gbkeyboardview != null)
            gbkeyboardview.invalidateAll();
        if(keyresult.isHandled())
        {
            boolean flag1;
            // Codes from 65424 up are function codes. Language keys pick language index code minus
            // 65440, so 65441 selects the second enabled language.
            if(i >= 65424)
            {
                if(CharClassifier.isLanguageKey(i))
                {
                    // Key n is labelled with the nth enabled language name (KeyboardView), so that
                    // language is chosen.
                    String name = (String)Settings.getEnabledLanguageNames().get(i - 65440);
                    // Every layout whose full name equals the chosen name triggers switchLanguage
                    // with its language code.
                    for(AlphabetInfo info : (ArrayList<AlphabetInfo>)InputMethodConfigLoader.getLanguages())
                        if(info.getFullName().equals(name))
                            KeyboardSwitcher.switchLanguage(info.getLanguageCode());
                    UsageTracker.recordEvent("long_press_space");
                    flag1 = false;
                } else
                if(CharClassifier.isCustomSymbolKey(i))
                {
                    openCustomSymbol(i);
                    flag1 = false;
                } else
                {
                    // Edit-keyboard functions (cursor moves, clipboard, selection, delete, enter,
                    // space) redraw the edit keyboard and return without calling finishOnKey.
                    if(CharClassifier.isEditFunctionKey(i))
                    {
                        switch(i)
                        {
                        case 65456: 
                            InputTracker.cursorLeft();
                            break;

                        case 65457: 
                            InputTracker.cursorRight();
                            break;

                        case 65458: 
                            InputTracker.cursorUp();
                            break;

                        case 65459: 
                            InputTracker.cursorDown();
                            break;

                        case 65460: 
                            InputTracker.copy();
                            break;

                        case 65461: 
                            InputTracker.paste();
                            break;

                        case 65462: 
                            InputTracker.cut();
                            break;

                        case 65463: 
                            handleDelete(codes, flag);
                            break;

                        case 65464: 
                            InputTracker.selectAll();
                            break;

                        case 65465: 
                            InputTracker.startSelection();
                            commitComposing();
                            break;

                        case 65466: 
                            InputTracker.endSelection();
                            break;

                        case 65467: 
                            InputTracker.moveToStart();
                            break;

                        case 65468: 
                            InputTracker.moveToEnd();
                            break;

                        case 65469: 
                            handleEnter(codes[0], null);
                            InputTracker.countCommit();
                            break;

                        case 65470: 
                            handleSpace(true);
                            InputTracker.countCommit();
                            break;

                        case 65471: 
                            showEditKeyboard();
                            break;

                        default:
                            break;
                        }
                        editKeyboard.refreshKey();
                        gbkeyboardview.invalidateAll();
                        return;
                    }
                    // Delete, space, enter and shift fall through to finishOnKey with their
                    // handler's result. The switching, settings, symbol, handwriting and voice
                    // codes return at once.
                    switch(i)
                    {
                    case 65455: 
                        openLanguageSettings();
                        return;

                    case 65504: 
                        flag1 = handleDelete(codes, flag);
                        break;

                    case 65505: 
                        flag1 = handleSpace(true);
                        scheduleAutoCapUpdate();
                        break;

                    case 65506: 
                        flag1 = handleEnter(i, null);
                        break;

                    case 65507: 
                        flag1 = handleShiftKey(i, null);
                        break;

                    case 65508: 
                        switchKeyboard();
                        return;

                    case 65520: 
                        KeyboardSwitcher.switchToNextKeyboard();
                        return;

                    case 65521: 
                        toggleLanguage();
                        return;

                    case 65522: 
                        KeyboardSwitcher.togglePrediction();
                        return;

                    case 65523: 
                        KeyboardSwitcher.showSymbolView();
                        return;

                    case 65530: 
                        showQuickSettings();
                        return;

                    case 65531: 
                        // Code 65531 only posts message 0 with this service, 100 ms later.
                        handler.sendMessageDelayed(handler.obtainMessage(0, this), 100L);
                        return;

                    case 65532: 
                        showLanguageDialog();
                        return;

                    case 65533: 
                        KeyboardSwitcher.switchToAlphabetKeyboard();
                        return;

                    case 65534: 
                        KeyboardSwitcher.showHandWriteView();
                        return;

                    case 65535: 
                        showVoiceInput();
                        return;

                    default:
                        // Any other function code is treated as a character.
                        flag1 = handleCharKey(i, codes, label, flag);
                        break;
                    }
                }
            } else
            {
                flag1 = handleCharKey(i, codes, label, flag);
            }
            KeyResult keyresult1 = alphabet.finishOnKey(i, false, flag1, flag);
            if(keyresult1.needsRedraw() && gbkeyboardview != null && !flag1)
                gbkeyboardview.invalidateKeysNeed();
            Logger.logWarning("GBIme", "key time: " + (l - System.currentTimeMillis()));
        }
    }

    /**
     * Replaces the active input method. Any composition ends first, and the old method is saved in
     * previousInputMethod for switchKeyboard.
     */
    public void setInputMethod(Alphabet alphabet)
    {
        commitComposing();
        // onStartInput reassigns inputMethod and keyboard from KeyboardSwitcher's current input
        // method, so the restart sequence below runs only once both views exist.
        previousInputMethod = inputMethod;
        inputMethod = alphabet;
        if(keyboardView != null && activeCandidateContainer != null)
        {
            onFinishInputView(true);
            onStartInput(getCurrentInputEditorInfo(), true);
            onStartInputView(getCurrentInputEditorInfo(), true);
        }
        if("ar,".contains(alphabet.getShortName().toLowerCase()) && keyboard.getShiftState() == 2)
            setShift(1);
        // Only these five types are saved as the chosen input method; other types leave the
        // setting as it was, but writeBack still runs.
        if(alphabet instanceof Alphabet26Layout)
            Settings.setInputMethod(Alphabet26Layout.class.getName());
        else
        if(alphabet instanceof NineKeyLayout)
            Settings.setInputMethod(NineKeyLayout.class.getName());
        else
        if(alphabet instanceof NumberAlphabet)
            Settings.setInputMethod(NumberAlphabet.class.getName());
        else
        if(alphabet instanceof SymbolLayout)
            Settings.setInputMethod(SymbolLayout.class.getName());
        else
        if(alphabet instanceof HandWriteInputMethod)
            Settings.setInputMethod(HandWriteInputMethod.class.getName());
        Settings.writeBack();
    }

    /**
     * Commits a whole text from a key. The composition ends first, and the auto space is kept only
     * before texts of two or more characters.
     */
    @Override
    public void onText(CharSequence text)
    {
        removeAutoSpace(text.length() >= 2);
        commitComposing();
        ComposingHelper.commitText(text, 1);
        scheduleAutoCapUpdate();
        // Paired symbols place the cursor between the two characters.
        if(punctuationChars.indexOf(text.toString()) >= 0 && text.length() == 2)
            sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT);
        // An unlocked symbol keyboard returns to the previous keyboard after any text that is not
        // part of "1234567890"; single digits keep it open.
        if(keyboard instanceof AlphabetSymbolKeyboard)
        {
            boolean flag = ((AlphabetSymbolKeyboard)keyboard).isLocked();
            if(!"1234567890".contains(text) && !flag)
                onKey(65508, null, null, false);
        }
    }

    /**
     * Replaces the input view with the expanded candidate list. With flag set, it fills that list
     * with the current candidates and records which kind was expanded. restoreCandidates undoes
     * this.
     */
    public void showExpandedCandidates(boolean flag)
    {
        setInputView(candidateViewExtend);
        if(flag)
        {
            candidateViewExtend.setOnCandInfoActionListener(this);
            associationCandidates.setCandidates(candidateView.getCandList());
            candidateViewExtend.showAllCandidate();
            if(InputEngine.getInputStateType() == 2)
                UsageTracker.recordEvent("expand_association");
            else
                UsageTracker.recordEvent("expand_candidates");
        }
    }

    /**
     * Ends composing before hiding, so no provisional text is left behind, and closes the keyboard
     * view's popups.
     */
    public void hideInputWindow()
    {
        commitComposing();
        hideWindow();
        if(keyboardView != null)
            keyboardView.closing();
    }

    /**
     * A new soft key press restarts both delete counters. Vibration and sound are posted as
     * messages 207 and 205, 50 ms later, each removed first so fast typing queues only one.
     */
    @Override
    public void onPress(int i)
    {
        pressCount = 0;
        overflowCount = 0;
        if(Settings.getVibrate() > 0)
        {
            handler.removeMessages(207);
            handler.sendMessageDelayed(handler.obtainMessage(207), 50L);
        }
        if(Settings.isSoundSystem() || Settings.getKeySound() > 0)
        {
            handler.removeMessages(205);
            handler.sendMessageDelayed(handler.obtainMessage(205), 50L);
        }
    }

    /**
     * A swipe on the third gesture hides the keyboard when swipes are enabled.
     */
    @Override
    public void onThirdAction()
    {
        if(SettingsDefault.enableSwipe)
        {
            hideInputWindow();
            UsageTracker.recordEvent("swipe_down");
        }
    }

    @Override
    public void onKeyCommitted(int i)
    {
    }

    /**
     * The second swipe gesture is passed to the input view as swipeLeft when swipes are enabled.
     */
    @Override
    public void onSecondAction()
    {
        if(SettingsDefault.enableSwipe)
            inputView.swipeLeft();
    }

    /**
     * Pressing shift as a modifier saves the current state and switches between 2 and 0.
     * onModifierRelease restores the saved state.
     */
    @Override
    public void onModifierPress(int i)
    {
        if(i == 65507)
        {
            savedShiftState = keyboard.getShiftState();
            if(savedShiftState != 2)
                setShift(2);
            else
                setShift(0);
        }
    }

    /**
     * The saved state is restored, except in mode 6 on an upper/lower keyboard whose shift is now
     * 0. Message 400 is cancelled first. Releasing any other modifier switches keyboards.
     */
    @Override
    public void onModifierRelease(int i)
    {
        if(i == 65507)
        {
            handler.removeMessages(400);
            if(keyboard.getShiftState() != 0 || !keyboard.getUpperLower() || inputMethod.getInputMode() != 6)
                setShift(savedShiftState);
        } else
        {
            switchKeyboard();
        }
    }

    /**
     * Ignored while composing. It leaves a symbol layout or the edit keyboard; otherwise it moves
     * to the next language. A toast showing the new language appears only when the input view is
     * not shown, and a second toggle reuses the same toast.
     */
    public boolean toggleLanguage()
    {
        if(InputEngine.getInputStateType() != 1)
        {
            if(inputMethod instanceof SymbolLayout)
            {
                switchKeyboard();
            } else
            if(isEditKeyboardShown())
            {
                KeyboardSwitcher.switchToAlphabetKeyboard();
            } else
            {
                KeyboardSwitcher.nextLanguage();
                if(!onEvaluateInputViewShown())
                {
                    if(toast == null)
                    {
                        toast = Toast.makeText(this, KeyboardSwitcher.getCurrentLang().getDisplayName(), 1000);
                    } else
                    {
                        toast.cancel();
                        toast.setText(KeyboardSwitcher.getCurrentLang().getDisplayName());
                    }
                    toast.show();
                }
            }
        }
        return true;
    }

    @Override
    public void onFirstAction()
    {
        if(SettingsDefault.enableSwipe)
            inputView.swipeRight();
    }

    public void setShift(int i)
    {
        setShiftState(i, true);
    }

    /**
     * Returns to handwriting if that was the previous method, otherwise to the alphabet keyboard.
     */
    public void switchKeyboard()
    {
        if(previousInputMethod instanceof HandWriteInputMethod)
            KeyboardSwitcher.showHandWriteView();
        else
            KeyboardSwitcher.switchToAlphabetKeyboard();
        updateInputViewShown();
    }

    /**
     * Both dialogs are dismissed and cleared before the window hides, since they are attached to
     * its window token.
     */
    @Override
    public void hideWindow()
    {
        Logger.logWarning("GBIme", "hidewindow");
        if(mainDialog != null && mainDialog.isShowing())
        {
            mainDialog.dismiss();
            mainDialog = null;
        }
        if(settingDialog != null && settingDialog.isShowing())
        {
            settingDialog.dismiss();
            settingDialog = null;
        }
        super.hideWindow();
    }

    /**
     * Drops the input binding before the service is unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        onUnbindInput();
        return super.onUnbind(intent);
    }

    /**
     * Switches between soft and hard views, reloads the input method for the new mode, and
     * rebuilds both the input and candidate views.
     */
    public void toggleSoftMode()
    {
        inputNormalMode = !inputNormalMode;
        // The field's keyboard for the new mode: a number or phone field keeps its own keys.
        setInputMethod(KeyboardSwitcher.loadInputMethod());
        refreshInputView();
        refreshCandidatesView();
    }

    /**
     * With 2 or 3 languages (and with 0), the next language is chosen directly. With exactly 1 or
     * more than 3, the dialog opens.
     */
    public void showLanguageMenu()
    {
        int i = Settings.getLanguagesArray().length;
        if(i != 1 && i <= 3)
            KeyboardSwitcher.nextLanguage();
        else
            showLanguageDialog();
    }

    /**
     * Short press of pound. Outside the alphabet and nine-key layouts it returns to the alphabet
     * keyboard unshifted. For languages with upper case, shift goes 0 → 1 → 2, and a further press
     * toggles prediction. For languages without upper case, it toggles prediction directly.
     */
    public void handleShift()
    {
        boolean flag = KeyboardSwitcher.getCurrentLang().hasUpperCase();
        int i = KeyboardSwitcher.getCurrentInputMethodInstance().getKeyBoard().getShiftState();
        if(!(inputMethod instanceof Alphabet26Layout) && !(inputMethod instanceof NineKeyLayout))
        {
            KeyboardSwitcher.switchToAlphabetKeyboard();
            setShift(0);
        } else
        if(flag)
        {
            if(i == 0)
                setShift(1);
            else
            if(i == 1)
                setShift(2);
            else
            if(i == 2)
                KeyboardSwitcher.togglePrediction();
        } else
        {
            KeyboardSwitcher.togglePrediction();
        }
    }

    /**
     * Sends the field's whole extracted text to a share chooser. Both intents need
     * FLAG_ACTIVITY_NEW_TASK because they start from a service. If the text is missing or empty, a
     * toast appears instead and the method returns false.
     */
    public boolean shareText()
    {
        boolean flag = false;
        CharSequence text;
        if(getCurrentInputConnection() != null)
        {
            ExtractedTextRequest extractedtextrequest = new ExtractedTextRequest();
            ExtractedText extractedtext = getCurrentInputConnection().getExtractedText(extractedtextrequest, 0);
            if(extractedtext != null)
                text = extractedtext.text;
            else
                text = null;
        } else
        {
            text = null;
        }
        if(text != null && !text.equals(""))
        {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("android.intent.extra.TEXT", text);
            intent.putExtra("android.intent.extra.SUBJECT", getString(2131165326));
            intent.setType("text/plain");
            Intent intent1 = Intent.createChooser(intent, null);
            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent1);
            UsageTracker.recordEvent("use_share");
            flag = true;
        } else
        {
            Toast.makeText(this, 2131165373, Toast.LENGTH_SHORT).show();
        }
        return flag;
    }

    /**
     * A settings list with one entry runs that entry at once without showing the dialog. Otherwise
     * the dialog is attached to the input view's window as TYPE_APPLICATION_ATTACHED_DIALOG, so it
     * can appear from the service above the keyboard.
     */
    public void showSettingDialog()
    {
        Log.d("GBIme", "showSettingDialog");
        String as[] = getResources().getStringArray(2131230722);
        DialogInterface.OnClickListener onclicklistener = new SettingItemClickListener(this, as);
        settingDialog = (new AlertDialog.Builder(this)).setTitle(2131165284).setItems(as, onclicklistener).create();
        if(as.length == 1)
        {
            onclicklistener.onClick(settingDialog, 0);
        } else
        {
            Window window = settingDialog.getWindow();
            WindowManager.LayoutParams layoutparams = window.getAttributes();
            layoutparams.token = inputView.getWindowToken();
            layoutparams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
            window.setAttributes(layoutparams);
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            settingDialog.show();
        }
    }

    /**
     * Builds parallel lists of display names and codes for enabled languages, so a chosen row maps
     * to its code. The current language is checked; if it is not found, the index is -1 and no row
     * is checked. The dialog attaches to the input view when shown, otherwise to quick settings.
     */
    public void showLanguageDialog()
    {
        ArrayList arraylist = InputMethodConfigLoader.getLanguages();
        ArrayList arraylist1 = new ArrayList();
        ArrayList arraylist2 = new ArrayList();
        for(AlphabetInfo alphabetinfo : (ArrayList<AlphabetInfo>)arraylist)
        {
            if(Settings.isLanguageEnabled(alphabetinfo.getLanguageCode()))
            {
                arraylist1.add(alphabetinfo.getDisplayName());
                arraylist2.add(alphabetinfo.getLanguageCode());
            }
        }
        if(mainDialog != null && mainDialog.isShowing())
            mainDialog.dismiss();
        int i = arraylist1.indexOf(KeyboardSwitcher.getCurrentLang().getDisplayName());
        String as[] = (String[])arraylist1.toArray(new String[arraylist1.size()]);
        mainDialog = (new AlertDialog.Builder(this)).setTitle(2131165367).setCancelable(true).setPositiveButton(2131165372, new LanguageConfirmListener(this)).setNegativeButton(android.R.string.cancel, new LanguageCancelListener(this)).setSingleChoiceItems(as, i, new LanguageChoiceListener(this, arraylist2, arraylist1)).create();
        Window window = mainDialog.getWindow();
        WindowManager.LayoutParams layoutparams = window.getAttributes();
        layoutparams.token = inputView.isShown() ? inputView.getWindowToken() : quickSettings.getWindowToken();
        layoutparams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        window.setAttributes(layoutparams);
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        mainDialog.show();
        UsageTracker.recordEvent("use_language");
    }

    /**
     * Commits a chosen candidate. The engine is told first, so getUpScreenText returns the chosen
     * text. That text is committed with the English auto-space setting, then keys are redrawn if
     * the input method asks, and the candidates, auto-cap and expanded view are updated.
     */
    @Override
    public void onChooseCandInfo(CandidateInfo candidateinfo, View view)
    {
        if(InputEngine.getInputStateType() == 2)
            UsageTracker.recordEvent("select_association");
        InputEngine.onCandidateSelected(candidateinfo);
        Logger.logWarning("GBIme", "upScreen: " + InputEngine.getUpScreenText() + " space: " + Settings.getEngAutoSpace());
        commitComposition(Settings.getEngAutoSpace());
        if(inputMethod.finishOnKey(65519, false, true, false).needsRedraw() && keyboardView != null)
            keyboardView.invalidateKeysNeed();
        refreshCandidates();
        scheduleAutoCapUpdate();
        restoreCandidates();
    }

    /**
     * Outside fullscreen, the editor's content area ends at the top of the visible keyboard area,
     * including the candidate strip, so the app resizes around both.
     */
    @Override
    public void onComputeInsets(android.inputmethodservice.InputMethodService.Insets insets)
    {
        super.onComputeInsets(insets);
        if(!isFullscreenMode())
            insets.contentTopInsets = insets.visibleTopInsets;
    }

    /**
     * Follows keyboard and locale changes. An exposed hardware keyboard switches to hard mode, and
     * a hidden one back to normal mode. A changed locale reloads the engine hints, language and
     * language list. inputMethod and keyboard are then read back from KeyboardSwitcher, so both
     * match the switched keyboard.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        if(composingPopupHelper != null)
            composingPopupHelper.dismiss();
        if(keyboardView != null)
            keyboardView.closing();
        String s = Settings.getLocale();
        if(configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
        {
            Logger.logWarning("GBIme", "hard keyboard mod");
            if(inputNormalMode && keyboardType == Configuration.KEYBOARD_QWERTY)
                Toast.makeText(this, 2131165306, Toast.LENGTH_LONG).show();
            inputNormalMode = false;
            if(inputMethod != null)
                KeyboardSwitcher.switchToAlphabetKeyboard();
        } else
        {
            KeyboardSwitcher.switchToAlphabetKeyboard();
            inputNormalMode = true;
        }
        if(!s.equals(lastLocale))
        {
            InputEngine.hintFirst = getResources().getString(2131165327);
            InputEngine.hintSecond = getResources().getString(2131165328);
            KeyboardSwitcher.switchLanguage(Settings.getLocale());
            lastLocale = s;
            Settings.setLanguagesByLocal();
        }
        Settings.writeBack();
        inputMethod = KeyboardSwitcher.getCurrentInputMethod();
        keyboard = inputMethod.getKeyBoard();
        Logger.logWarning("GBIme", getResources().getConfiguration().locale.getCountry());
        Logger.logWarning("GBIme", getResources().getConfiguration().locale.getLanguage());
        Logger.logWarning("GBIme", getResources().getConfiguration().locale.getDisplayCountry());
        Logger.logWarning("GBIme", getResources().getConfiguration().locale.getDisplayLanguage());
        Logger.logWarning("GBIme", getResources().getConfiguration().locale.getDisplayName());
        Logger.logWarning("GBIme", getResources().getConfiguration().locale.getISO3Country());
        Logger.logWarning("GBIme", getResources().getConfiguration().locale.getISO3Language());
        Logger.logWarning("GBIme", getResources().getConfiguration().locale.getDisplayVariant());
        Logger.logWarning("GBIme", getResources().getConfiguration().locale.getVariant());
        Logger.logWarning("GBIme", getResources().getConfiguration().locale.toString());
        Logger.logWarning("GBIme", getResources().getConfiguration().keyboard + " keyboard");
        super.onConfigurationChanged(configuration);
    }

    /**
     * Order matters here: Settings is created before KeyboardSwitcher.init, and both come before
     * InputEngine.initEngine.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        UserDictCache.ensureDir(getApplicationContext());
        InputMethodConfigLoader.initialize(getApplicationContext());
        UsageTracker.init(getApplicationContext());
        Settings.getInstance(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), getApplicationContext());
        Settings.setAllEnabledLanguages();
        KeyboardSwitcher.init(this);
        Resources resources = getResources();
        lastLocale = Settings.getLocale();
        punctuationChars = resources.getString(2131165336);
        InputEngine.hintFirst = resources.getString(2131165327);
        InputEngine.hintSecond = resources.getString(2131165328);
        emailSymbols = resources.getStringArray(2131230727);
        urlSymbols = resources.getStringArray(2131230728);
        passwordSymbols = resources.getStringArray(2131230729);
        predictCandidates = new DefaultCandidateProvider();
        associationCandidates = new AssociationCandidateProvider();
        symbolCandidates = new SymbolCandidateProvider();
        symbolDataProvider = new SymbolDataProvider();
        phraseCandidates = new PhraseCandidateProvider();
        soundFeedback = SoundFeedback.getInstance(this);
        vibrator = (Vibrator)getSystemService("vibrator");
        // Starts the engine with the current language's id, so KeyboardSwitcher.init must run
        // before this.
        InputEngine.initEngine(resources, KeyboardSwitcher.getCurrentLang().getId(), 6);
        SkinManager.init(this);
        SkinManager.setListener(this);
        SkinManager.loadSkin();
        IntentFilter intentfilter = new IntentFilter("android.media.RINGER_MODE_CHANGED");
        IntentFilter intentfilter1 = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
        IntentFilter intentfilter2 = new IntentFilter("android.intent.action.PACKAGE_CHANGED");
        IntentFilter intentfilter3 = new IntentFilter("android.intent.action.PACKAGE_REMOVED");
        IntentFilter intentfilter4 = new IntentFilter("android.intent.action.PACKAGE_REPLACED");
        // Package broadcasts carry a package: URI, so their filters need that scheme to match.
        intentfilter2.addAction("android.intent.action.PACKAGE_ADDED");
        intentfilter2.addDataScheme("package");
        intentfilter3.addDataScheme("package");
        intentfilter4.addDataScheme("package");
        intentfilter1.addAction("com.oblaren.SET_PREDICT");
        intentfilter1.addAction("com.oblaren.SET_WRITE_SPEED");
        // One receiver serves all five filters, so the single unregisterReceiver in onDestroy
        // removes every registration.
        registerReceiver(broadcastReceiver, intentfilter);
        registerReceiver(broadcastReceiver, intentfilter1);
        registerReceiver(broadcastReceiver, intentfilter2);
        registerReceiver(broadcastReceiver, intentfilter3);
        registerReceiver(broadcastReceiver, intentfilter4);
        keyboardType = resources.getConfiguration().keyboard;
        keyboardType = Configuration.KEYBOARD_12KEY;
        keyActionListener = this;
        instance = this;
        MobclickAgent.onEvent(this, "onCreate_Event");
    }

    /**
     * Builds both candidate containers, for normal and hard mode, plus the extended list and the
     * composing popup. The popup has clipping off and no background, and needs no input method so
     * it can't take focus.
     */
    @Override
    public View onCreateCandidatesView()
    {
        LayoutInflater layoutinflater = getLayoutInflater();
        phraseCandidateContainer = (CandidateContainer)layoutinflater.inflate(2130903041, null);
        balloonHint = new BalloonHint(this, phraseCandidateContainer, 0);
        balloonHint.setBackground(SkinManager.getDrawable("candidate_balloon_bg"));
        phraseCandidateContainer.init(this, balloonHint);
        composingLayout = (LinearLayout)layoutinflater.inflate(2130903043, null);
        composingView = (ComposingView)composingLayout.getChildAt(0);
        composingPopup = new PopupWindow(this);
        PopupWindow popupwindow = composingPopup;
        popupwindow.setClippingEnabled(false);
        popupwindow.setBackgroundDrawable(null);
        popupwindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        popupwindow.setContentView(composingLayout);
        composingPopupHelper = new ComposingPopup(popupwindow);
        candidateViewExtend = (CandidateViewExtend)layoutinflater.inflate(2130903042, null);
        BalloonHint balloonhint1 = new BalloonHint(this, candidateViewExtend, 0);
        candidateViewExtend.setBalloonHint(balloonhint1);
        candidateViewExtend.setCandidateProvider(associationCandidates);
        phraseFixedCandidateContainer = (CandidateContainer)layoutinflater.inflate(2130903040, null);
        BalloonHint balloonhint2 = new BalloonHint(this, phraseFixedCandidateContainer, 0);
        balloonhint2.setBackground(SkinManager.getDrawable("candidate_balloon_bg"));
        phraseFixedCandidateContainer.init(this, balloonhint2);
        // The container for the current mode becomes active, and candidateView points at its list.
        activeCandidateContainer = inputNormalMode ? phraseCandidateContainer : phraseFixedCandidateContainer;
        candidateView = activeCandidateContainer.getCandidatesView();
        setCandidatesViewShown(true);
        return activeCandidateContainer;
    }

    /**
     * Inflates the soft view with three keyboard views: the main one, the custom symbol one and
     * the alphabet one. Every one of them reports to this service. onInitializeInterface must have
     * created customSymbolKeyboard and alphabetKeyboard before this runs. The hard and symbol
     * views are built as well, and the mode picks which one is returned.
     */
    @Override
    public View onCreateInputView()
    {
        softInputView = (SoftInputView)getLayoutInflater().inflate(2130903056, null);
        keyboardView = (GBKeyboardView)softInputView.findViewById(2131558497);
        if(keyboard != null)
            keyboardView.setKeyboard(keyboard);
        keyboardView.setOnKeyboardActionListener(this);
        GBKeyboardView gbkeyboardview = (GBKeyboardView)softInputView.findViewById(2131558496);
        gbkeyboardview.setKeyboard(customSymbolKeyboard);
        gbkeyboardview.setOnKeyboardActionListener(this);
        GBKeyboardView gbkeyboardview1 = (GBKeyboardView)softInputView.findViewById(2131558498);
        gbkeyboardview1.setKeyboard(alphabetKeyboard);
        gbkeyboardview1.setOnKeyboardActionListener(this);
        hardInputView = (HardInputView)getLayoutInflater().inflate(2130903055, null);
        hardInputView.init();
        initSymbolView();
        inputView = inputNormalMode ? softInputView : hardInputView;
        return inputView;
    }

    /**
     * Releases the settings instance and the broadcast receiver registered in onCreate.
     */
    @Override
    public void onDestroy()
    {
        Log.d("GBIme", "onDestroy");
        Settings.releaseInstance();
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * Always true, so the soft input view is shown even with a hardware keyboard attached.
     */
    @Override
    public boolean onEvaluateInputViewShown()
    {
        return true;
    }

    @Override
    public void onFinishCandidatesView(boolean flag)
    {
        super.onFinishCandidatesView(flag);
    }

    /**
     * The connection and editor info are cleared when the field ends, and message 208 is posted 2
     * s later.
     */
    @Override
    public void onFinishInput()
    {
        ComposingHelper.setConnection(null);
        EditorInfoTracker.setInfo(null);
        handler.sendMessageDelayed(handler.obtainMessage(208), 2000L);
        super.onFinishInput();
    }

    /**
     * Closes the voice panel, popups and handwriting view, resets both keyboards, and ends any
     * composition before the platform finishes the view.
     */
    @Override
    public void onFinishInputView(boolean flag)
    {
        hideVoiceInput();
        if(composingPopupHelper != null)
            composingPopupHelper.dismiss();
        if(keyboardView != null)
            keyboardView.closing();
        handwriteView.hide();
        if(keyboard != null)
            keyboard.reset();
        if(editKeyboard != null)
            editKeyboard.reset();
        commitComposing();
        super.onFinishInputView(flag);
        MobclickAgent.onPause(this);
        MobclickAgent.onEvent(this, "GBIME_onFinishView_Event");
    }

    /**
     * Rebuilds everything that depends on the configuration or skin: a new handwriting view (the
     * old one hidden first), the edit, alphabet and custom symbol keyboards, quick settings, and
     * then the input and candidate views. The keyboards come first because onCreateInputView uses
     * them.
     */
    @Override
    public void onInitializeInterface()
    {
        ComposingHelper.setConnection(getCurrentInputConnection());
        if(handwriteView != null)
        {
            handwriteView.hide();
            handwriteView = null;
        }
        handwriteView = new HandwriteSoftInputView(this);
        editKeyboard = InputMethodConfigLoader.createEditKeyboard();
        alphabetKeyboard = InputMethodConfigLoader.createKeyboard();
        customSymbolKeyboard = InputMethodConfigLoader.createSymbolCustomKeyboard();
        quickSettings = (QuickSettings)getLayoutInflater().inflate(2130903061, null);
        quickSettings.init(this);
        onCreateInputView();
        onCreateCandidatesView();
    }

    /**
     * The repeat count is stored for the later key-up. Fields whose input type class is TYPE_NULL
     * get the platform's default handling; others take the 12-key or full-keyboard path.
     */
    @Override
    public boolean onKeyDown(int i, KeyEvent keyevent)
    {
        repeatCount = keyevent.getRepeatCount();
        boolean flag;
        if((InputType.TYPE_MASK_CLASS & getCurrentInputEditorInfo().inputType) == InputType.TYPE_NULL)
            flag = super.onKeyDown(i, keyevent);
        else
        if(keyboardType == Configuration.KEYBOARD_12KEY)
            flag = handleT9Key(i, keyevent);
        else
            flag = handleAlphabetKey(i, keyevent);
        return flag;
    }

    /**
     * Each hardware key-up restarts the consecutive-delete count, but not overflowCount.
     */
    @Override
    public boolean onKeyUp(int i, KeyEvent keyevent)
    {
        Logger.logInfo("GBIme", (new StringBuilder()).append("onKeyUp = ").append(i).append(" repeat: ").append(keyevent.getRepeatCount()).toString());
        pressCount = 0;
        boolean flag;
        if((InputType.TYPE_MASK_CLASS & getCurrentInputEditorInfo().inputType) == InputType.TYPE_NULL)
            flag = super.onKeyUp(i, keyevent);
        else
        if(keyboardType == Configuration.KEYBOARD_12KEY)
            flag = handleT9KeyUp(i, keyevent);
        else
            flag = finishKeyUp(i, keyevent);
        return flag;
    }

    /**
     * The candidate strip is hidden while the input view isn't shown.
     */
    @Override
    public void onStartCandidatesView(EditorInfo editorinfo, boolean flag)
    {
        if(onEvaluateInputViewShown() && !isInputViewShown())
            setCandidatesViewShown(false);
        super.onStartCandidatesView(editorinfo, flag);
    }

    /**
     * Attaches the new field's connection and editor info for the helpers. On a fresh start it
     * also reloads languages and the input method from settings.
     */
    @Override
    public void onStartInput(EditorInfo editorinfo, boolean restarting)
    {
        ComposingHelper.setConnection(getCurrentInputConnection());
        InputTracker.setConnection(getCurrentInputConnection());
        EditorInfoTracker.setInfo(editorinfo);
        super.onStartInput(editorinfo, restarting);
        if(!restarting)
        {
            KeyboardSwitcher.reloadLanguages();
            KeyboardSwitcher.loadInputMethod();
            UsageTracker.recordEvent("startup");
        }
        // A restart keeps the input method just chosen (symbols, numbers); a text field would
        // otherwise rebuild it from the settings.
        Alphabet alphabet = restarting && KeyboardSwitcher.getCurrentInputMethodInstance() != null ? KeyboardSwitcher.getCurrentInputMethodInstance() : KeyboardSwitcher.getCurrentInputMethod();
        AbstractGBKeyboard abstractgbkeyboard = alphabet.getGBKeyBoard();
        // The engine gets the method's language and mode before onInputModeChanged runs. When a
        // keyboard exists, its ime options (0 without editor info) and shift state are reset, and
        // the engine takes that shift state.
        InputEngine.setLanguage(alphabet.getLanguage(), alphabet.getInputMode());
        alphabet.onInputModeChanged();
        if(abstractgbkeyboard != null)
        {
            Resources resources = getResources();
            int i;
            if(editorinfo == null)
                i = 0;
            else
                i = editorinfo.imeOptions;
            abstractgbkeyboard.setImeOptions(resources, i);
            abstractgbkeyboard.reset();
            InputEngine.setShiftState(abstractgbkeyboard.getShiftState(), true);
        }
        inputMethod = alphabet;
        keyboard = abstractgbkeyboard;
        if(keyboardView != null)
            keyboardView.setKeyboard(keyboard);
        if(composingPopupHelper != null)
            composingPopupHelper.dismiss();
        // Meta and shift key states start clean for each field, and auto-cap then sets shift for
        // the cursor position.
        clearMetaState();
        resetShiftKey();
        updateStatusIcon();
        updateAutoCap();
    }

    /**
     * Shows handwriting or the key views. For email, password and URL fields, the strip shows that
     * field's symbol list and the input method is set to mode 7; other fields show predictions.
     * Message 500 is posted 100 ms later.
     */
    @Override
    public void onStartInputView(EditorInfo editorinfo, boolean flag)
    {
        super.onStartInputView(editorinfo, flag);
        if(inputMethod instanceof HandWriteInputMethod)
        {
            handwriteView.show();
            inputView.setVisibility(View.GONE);
            candidateView = handwriteView.getCandidateView();
        } else
        {
            handwriteView.hide();
            if(activeCandidateContainer != null)
            {
                refreshCandidatesView();
                candidateView = activeCandidateContainer.getCandidatesView();
                int i = EditorInfoTracker.getInputType();
                if(i == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                {
                    candidateView.setCandidateProvider(symbolCandidates);
                    symbolCandidates.setSymbols(emailSymbols);
                    inputMethod.setMode(7);
                    refreshCandidates();
                } else
                if(i == InputType.TYPE_TEXT_VARIATION_PASSWORD)
                {
                    candidateView.setCandidateProvider(symbolCandidates);
                    symbolCandidates.setSymbols(passwordSymbols);
                    inputMethod.setMode(7);
                    refreshCandidates();
                } else
                if(i == InputType.TYPE_TEXT_VARIATION_URI)
                {
                    candidateView.setCandidateProvider(symbolCandidates);
                    symbolCandidates.setSymbols(urlSymbols);
                    inputMethod.setMode(7);
                    refreshCandidates();
                } else
                {
                    candidateView.setCandidateProvider(predictCandidates);
                }
            }
            if(keyboardView != null)
            {
                refreshInputView();
                // The main keyboard is reattached in normal mode, when alwaysShowInputview is set,
                // or for a symbol input method.
                if(inputNormalMode || SettingsDefault.alwaysShowInputview || inputMethod.getClass().getName().contains("Symbol"))
                    keyboardView.setKeyboard(keyboard);
                keyboardView.setVisibility(View.VISIBLE);
                customSymbolKeyboard.reset();
            }
        }
        scheduleUpdateCheck(100);
        MobclickAgent.onResume(this);
        MobclickAgent.onEvent(this, "GBIME_onStartView_Event");
    }

    /**
     * Handles cursor moves made by the user. It acts only when the new selection is a bare cursor
     * that moved, is not at the end of the composing region, was not caused by this service's own
     * commit, and the edit keyboard isn't shown. In one batch edit it abandons any composition and
     * may rebuild one from the text before the cursor. Positions are recorded and
     * ignoreSelectionUpdate cleared on every call.
     */
    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd)
    {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
        InputTracker.onSelectionUpdate(oldSelStart, oldSelEnd, newSelStart, newSelEnd);
        if(newSelStart == newSelEnd && (oldSelStart != newSelStart || oldSelEnd != newSelEnd) && newSelStart != candidatesEnd && !ignoreSelectionUpdate && !isEditKeyboardShown())
        {
            Logger.logWarning("GBIme", "onUpdateSelection need handle something");
            InputConnection inputconnection = getCurrentInputConnection();
            if(inputconnection != null)
            {
                inputconnection.beginBatchEdit();
                boolean flag;
                if(InputEngine.getInputStateType() == 1)
                {
                    ComposingHelper.clearComposing();
                    InputEngine.resetInput();
                    flag = true;
                } else
                {
                    flag = false;
                }
                String s = getPendingComposing();
                boolean flag1;
                if(s != null)
                    flag1 = true;
                else
                    flag1 = false;
                needDeleteComposing = flag1;
                if(flag1)
                {
                    Logger.logVerbose("GBIme", (new StringBuilder()).append("onUpdateSelection needFinishComposing: ").append(flag).append(" needPredict: ").append(flag1).toString());
                    // A rebuilt composition of s.length() characters is removed from before the
                    // cursor and written back as composing text. needDeleteComposing makes a later
                    // commitComposition remove the copy ComposingHelper's buffer covers.
                    inputconnection.deleteSurroundingText(s.length(), 0);
                    refreshCandidates();
                    inputconnection.setComposingText(s, 1);
                } else
                if(flag)
                {
                    Logger.logVerbose("GBIme", (new StringBuilder()).append("onUpdateSelection needFinishComposing: ").append(flag).append(" needPredict: ").append(flag1).toString());
                    refreshCandidates();
                }
                inputconnection.endBatchEdit();
            }
        }
        selectionStart = newSelStart;
        selectionEnd = newSelEnd;
        this.candidatesStart = candidatesStart;
        this.candidatesEnd = candidatesEnd;
        lastCandidatesStart = candidatesStart;
        lastCandidatesEnd = candidatesEnd;
        ignoreSelectionUpdate = false;
    }

    /**
     * Lists the language's 26-key keyboards by name, then "T9" and "Hand writting" when enabled,
     * so InputTypeClickListener can map a row back by name. If the current keyboard isn't listed,
     * the first row is checked.
     */
    public void showKeyboardDialog()
    {
        List list = KeyboardSwitcher.getLangInputMethods();
        List list1 = new ArrayList();
        for(Alphabet26Layout alphabet26layout : (List<Alphabet26Layout>)list)
            list1.add(alphabet26layout.getKeyBoard().getName());
        if(SettingsDefault.enablePhoneKeyboard)
            list1.add("T9");
        if(SettingsDefault.enableHandwrite)
            list1.add("Hand writting");
        String as[] = (String[])list1.toArray(new String[list1.size()]);
        if(mainDialog != null && mainDialog.isShowing())
            mainDialog.dismiss();
        int i = list1.indexOf(KeyboardSwitcher.getCurrentKeyboardName());
        int k = i < 0 ? 0 : i;
        mainDialog = (new AlertDialog.Builder(this)).setTitle(2131165368).setCancelable(true).setNegativeButton(android.R.string.cancel, new KeyboardCancelListener(this)).setSingleChoiceItems(as, k, new InputTypeClickListener(this, list1)).create();
        Window window = mainDialog.getWindow();
        WindowManager.LayoutParams layoutparams = window.getAttributes();
        layoutparams.token = keyboardView.isShown() ? keyboardView.getWindowToken() : quickSettings.getWindowToken();
        layoutparams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        window.setAttributes(layoutparams);
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        mainDialog.show();
        UsageTracker.recordEvent("use_keyboard");
    }

    /**
     * Rescans skins before listing them. Values and display names are parallel arrays, and the
     * current skin's index is checked.
     */
    public void showSkinDialog()
    {
        SkinManager.scanSkins();
        String as[] = SkinManager.getSkinValues();
        CharSequence acharsequence[] = SkinManager.getSkinNames();
        if(mainDialog != null && mainDialog.isShowing())
            mainDialog.dismiss();
        int i = Arrays.asList(as).indexOf(Settings.getSkinType());
        mainDialog = (new AlertDialog.Builder(this)).setTitle(2131165369).setCancelable(true).setNegativeButton(android.R.string.cancel, new SkinCancelListener(this)).setSingleChoiceItems(acharsequence, i, new SkinChoiceListener(this, as)).create();
        Window window = mainDialog.getWindow();
        WindowManager.LayoutParams layoutparams = window.getAttributes();
        layoutparams.token = keyboardView.isShown() ? keyboardView.getWindowToken() : quickSettings.getWindowToken();
        layoutparams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        window.setAttributes(layoutparams);
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        mainDialog.show();
        UsageTracker.recordEvent("use_skin");
    }

    // A new skin was loaded: the keyboards and views are built again with its drawables, and a
    // shown keyboard is put back on screen.
    @Override
    public void onSkinChanged()
    {
        boolean shown = isInputViewShown();
        onInitializeInterface();
        if(shown)
            onStartInputView(getCurrentInputEditorInfo(), true);
    }

    public void openSettings()
    {
        Intent intent = new Intent();
        intent.setClass(this, SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * True only for the hard views on a 12-key keyboard.
     */
    public boolean isHardKeyboardMode()
    {
        return !inputNormalMode && keyboardType == Configuration.KEYBOARD_12KEY;
    }

    /**
     * Records the installed view so restoreCandidates can tell whether the expanded list is
     * showing.
     */
    @Override
    public void setInputView(View view)
    {
        super.setInputView(view);
        currentInputView = view;
    }

    /**
     * Whether the last updateAutoCap found a capital expected at the cursor.
     */
    public boolean isAutoCap()
    {
        return autoCapitalized;
    }

    /**
     * Rebuilds a prediction from text before the cursor. Only in mode 6 with an engine mode other
     * than 17, and only when the last composed text is in the engine's database, it resets the
     * engine and feeds it ComposingHelper's composing text one character at a time. It returns
     * that text, or null when nothing was rebuilt.
     */
    public String getPendingComposing()
    {
        if(inputMethod.getInputMode() == 6 && InputEngine.getInputMode() != 17)
        {
            // The shift state follows the new caret first, so each fed letter keeps its own case.
            updateAutoCap();
            String s = ComposingHelper.getComposingText();
            if(s.length() > 0 && InputEngine.isInDatabase(ComposingHelper.getLastComposedText()))
            {
                InputEngine.resetInput();
                int i = s.length();
                for(int j = 0; j < i; j++)
                {
                    char c = s.charAt(j);
                    InputEngine.handleKey(c, String.valueOf(c));
                }
                return s;
            }
        }
        return null;
    }

    /**
     * Ends composing before the edit keyboard replaces the current one, so the edit functions work
     * on committed text.
     */
    public void showEditKeyboard()
    {
        commitComposing();
        editKeyboard.reset();
        keyboardView.setKeyboard(editKeyboard);
        UsageTracker.recordEvent("use_edit");
    }

    /**
     * Ends composing before the quick settings panel opens.
     */
    public void showQuickSettings()
    {
        Log.d("GBIme", "showQuickSettingView");
        commitComposing();
        quickSettings.show();
        UsageTracker.recordEvent("enter_quick_menu_view");
    }

    public void expandCandidates()
    {
        showExpandedCandidates(true);
    }

    /**
     * Undoes showExpandedCandidates only when the extended list is the installed view; otherwise
     * nothing happens.
     */
    public void restoreCandidates()
    {
        if(currentInputView == candidateViewExtend)
        {
            refreshInputView();
            activeCandidateContainer.hideExtendCandidate();
        }
    }

    public static GBIme instance;
    /**
     * handleSmartKey refuses keys once the composing text reaches this length (31).
     */
    private static int maxComposingLength = 31;
    private CandidateContainer activeCandidateContainer;
    private CandidateView candidateView;
    private CandidateViewExtend candidateViewExtend;
    private CandidateContainer phraseCandidateContainer;
    private CandidateContainer phraseFixedCandidateContainer;
    private LinearLayout composingLayout;
    private ComposingView composingView;
    private PopupWindow composingPopup;
    private BalloonHint balloonHint;
    private ComposingPopup composingPopupHelper;
    /**
     * Holds whichever of the language, keyboard or skin dialogs was shown last. Each one dismisses
     * a showing predecessor before replacing it.
     */
    private AlertDialog mainDialog;
    private AlertDialog settingDialog;
    SoundFeedback soundFeedback;
    Vibrator vibrator;
    private HandwriteSoftInputView handwriteView;
    public SoftInputView softInputView;
    private KeyActionListener keyActionListener;
    /**
     * onKeyDown and onKeyUp take the 12-key path when this equals KEYBOARD_12KEY, which onCreate
     * stores last.
     */
    private int keyboardType;
    private DefaultCandidateProvider predictCandidates;
    private AssociationCandidateProvider associationCandidates;
    private SymbolCandidateProvider symbolCandidates;
    private SymbolDataProvider symbolDataProvider;
    private AlphabetEditKeyboard editKeyboard;
    private AlphabetKeyboard alphabetKeyboard;
    private AlphabetSymbolCustomKeyboard customSymbolKeyboard;
    QuickSettings quickSettings;
    private String emailSymbols[];
    private String urlSymbols[];
    private String passwordSymbols[];
    private HardSymbolInputView hardSymbolView;
    /**
     * Shift state saved by onModifierPress for onModifierRelease to restore.
     */
    private int savedShiftState;
    private View currentInputView;
    public GBKeyboardView keyboardView;
    Toast toast;
    /**
     * Selection and composing-region positions from the last onUpdateSelection; the last* pair
     * repeats the candidates pair.
     */
    int selectionStart;
    int selectionEnd;
    int candidatesStart;
    int candidatesEnd;
    int lastCandidatesStart;
    int lastCandidatesEnd;
    private HardInputView hardInputView;
    private InputView inputView;
    private AbstractGBKeyboard keyboard;
    /**
     * setInputMethod moves the replaced method into previousInputMethod, which switchKeyboard
     * reads to return to handwriting.
     */
    private Alphabet inputMethod;
    private Alphabet previousInputMethod;
    /**
     * Consecutive-delete counters for handleDelete. onPress clears both, and onKeyUp clears only
     * pressCount.
     */
    private int pressCount = 0;
    private int overflowCount = 0;
    /**
     * Repeat count of the latest key-down, still set during the following key-up. The star, pound
     * and 0 handlers use it to tell a short press from a held one.
     */
    private int repeatCount = 0;
    protected GBBroadcastReceiver broadcastReceiver = new GBBroadcastReceiver();
    private String lastLocale = "";
    /**
     * Dead key waiting for the next character, 0 when none.
     */
    private int pendingDeadKey = 0;
    /**
     * Set when commitComposition appends an auto space. removeAutoSpace, handleCharKey and
     * commitComposition clear it.
     */
    private boolean spacePending = false;
    /**
     * Loaded from resources in onCreate. onText checks two-character texts against it to place the
     * cursor inside the pair.
     */
    private String punctuationChars = "";
    /**
     * Alt cycle 0, 1, 2 from handleAltKey. Any nonzero value makes handleAlphabetKey pass keys to
     * the platform.
     */
    private int altState = 0;
    /**
     * Hardware shift: 0 released, 1 pressed, 2 pressed and applied to a key. finishKeyUp drops the
     * one-shot shift only from 2.
     */
    private int shiftKeyState = 0;
    private boolean autoCapitalized = false;
    /**
     * True for the soft views and false for the hard views. toggleSoftMode flips it, and
     * onConfigurationChanged sets it from hardKeyboardHidden.
     */
    private boolean inputNormalMode = true;
    private PhraseCandidateProvider phraseCandidates = null;
    /**
     * Multi-tap state: whether the current key cycles, the event time and index (0 to 9) of the
     * last tapped key, the position in its codes, and the previewed code still to commit (0 when
     * none).
     */
    boolean multiTapActive = false;
    long lastKeyTime = 0L;
    int lastMultiTapKey = 0;
    int multiTapIndex = 0;
    int pendingKeyCode = 0;
    /**
     * Sent with code 65504 on each repeat tap. Slot 0 holds 0xffe0, which is 65504; slots 1 and 2
     * hold the newest and previous tapped codes that handleDelete inspects.
     */
    int pendingKeyCodes[] = {
        0xffe0, 0, 0
    };
    /**
     * Alternates of the current multi-tap preview. While non-null they keep the strip shown. It
     * refers to the shared outputTexts list.
     */
    private List pendingOutputs = null;
    /**
     * Reused by every toOutputTexts call, so the next preview replaces its contents.
     */
    List outputTexts = new ArrayList();
    /**
     * Set after commitComposition writes, so the next onUpdateSelection ignores the resulting
     * move; every onUpdateSelection clears it.
     */
    boolean ignoreSelectionUpdate = false;
    private final int delayMs;
    private Handler handler;
    /**
     * Tells commitComposition to delete the composing buffer's length after the cursor before
     * committing. onUpdateSelection sets it, and commits and resets clear it.
     */
    boolean needDeleteComposing;
    /**
     * Created by showVoiceInput and set back to null if building or starting it throws.
     */
    VoiceInput voiceInput;
}
