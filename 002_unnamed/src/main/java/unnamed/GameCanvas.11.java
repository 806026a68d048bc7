package unnamed;
import com.ixtatec.wrc3d.WRC3D;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;

/**
 * Canvas that drives the game from one per-frame update: it consumes the key bits gathered since
 * the last frame, then advances the current screen or race state by the elapsed time.
 */
public final class GameCanvas extends Canvas
    implements Runnable
{

    /**
     * Runs one frame. i is the elapsed time added to flags and passed to physics, so every timer
     * compared against flags is in the same unit as i.
     */
    private void updateFrame(int i)
    {
        if(!inputEnabled)
            return;
        int j = 0;
        // Key events arrive as single bits from 1 up to 0x2000000; the loop stops when the shifted
        // bit reaches 0x4000000, so bit 26 and above are never looked at.
        for(int k = 1; k != 0x4000000; k <<= 1)
        {
            if((k & keysPressed) == 0)
                continue;
            // j counts the pressed bits seen so far; only the first pressed key of a frame (j ==
            // 1) drives the menus below, further keys in the same frame are ignored there.
            j++;
            if(!inputEnabled)
                continue;
            // match the keys typed so far against the cheat sequences
            if(comboIndex >= 1)
            {
                // Once at least one key of a sequence has matched, every new key is appended and
                // all 24 rows of cheatTable are searched for a row whose prefix equals the buffer
                // and whose next entry is -1, meaning the sequence is complete.
                int j1 = 0;
                int last = comboIndex - 1;
                // comboIndex is one past the number of buffered keys, so the newest key goes to
                // comboIndex - 1 and rows are compared over positions 0..last.
                comboBuffer[last] = k;
                comboIndex++;
                boolean flag;
                while(true)
                {
                    flag = false;
                    // No row matched completely: flag ends false and j1 is reset, so the switch
                    // below is skipped.
                    if(j1 >= 24)
                    {
                        j1 = 0;
                        break;
                    }
                    flag = true;
                    for(int k1 = 0; k1 <= last; k1++)
                    {
                        if(cheatTable[j1][k1] != comboBuffer[k1])
                        {
                            flag = false;
                            break;
                        }
                    }
                    // A row only counts when the buffer matches it and ends exactly here; a row
                    // that merely starts with the buffer keeps the search going.
                    if(flag && cheatTable[j1][last + 1] == -1)
                        break;
                    j1++;
                }

                if(flag)
                {
                    // j1 is the row index of the completed sequence; rows not listed fall to the
                    // default branch.
                    switch(j1)
                    {
                    case 1: // '\001'
                        player.credits += 10000;
                        break;

                    case 7: // '\007'
                        if((flags2 & 4) == 0)
                            flags2 |= 4;
                        else
                            flags2 &= ~4;
                        break;

                    case 11: // '\013'
                        showFps = !showFps;
                        break;

                    case 0: // '\0'
                        // 65535 is the largest unsigned 16-bit value.
                        counterE = 65535;
                        checkpoint2 = carCount;
                        updateCheckpoints();
                        break;

                    case 5: // '\005'
                        if((flags2 & 1) == 0)
                            flags2 |= 1;
                        else
                            flags2 &= ~1;
                        break;

                    case 8: // '\b'
                        if((flags2 & 8) != 0)
                            flags2 &= ~8;
                        else
                            flags2 |= 8;
                        break;

                    case 9: // '\t'
                        if((flags2 & 2) != 0)
                            flags2 &= ~2;
                        else
                            flags2 |= 2;
                        break;

                    case 12: // '\f'
                        if(level.raceType != 7)
                            cars[0].addDistance(500000000, cars[0]);
                        break;

                    case 13: // '\r'
                        // Cases 13 to 16 move both cursor and currentIndex to the same value (0,
                        // 3, 6 or 9) and re-apply the player's car.
                        cursor = 0;
                        currentIndex = 0;
                        cars[0].setCar(player.carIndex);
                        break;

                    case 14: // '\016'
                        cursor = 3;
                        currentIndex = 3;
                        cars[0].setCar(player.carIndex);
                        break;

                    case 15: // '\017'
                        cursor = 6;
                        currentIndex = 6;
                        cars[0].setCar(player.carIndex);
                        break;

                    case 16: // '\020'
                        cursor = 9;
                        currentIndex = 9;
                        cars[0].setCar(player.carIndex);
                        break;

                    case 18: // '\022'
                        if((flags2 & 0x20) == 0)
                            flags2 |= 0x20;
                        else
                            flags2 &= ~0x20;
                        break;

                    case 19: // '\023'
                        if((flags2 & 0x40) != 0)
                            flags2 &= ~0x40;
                        else
                            flags2 |= 0x40;
                        // Bit 0x2000 of stateFlags marks the in-race state; the toggle takes
                        // effect anywhere but is only announced during a race.
                        if((stateFlags & 0x2000) != 0)
                            announceCheat(j1);
                        break;

                    case 20: // '\024'
                        if((flags2 & 0x80) != 0)
                            flags2 &= ~0x80;
                        else
                            flags2 |= 0x80;
                        if((stateFlags & 0x2000) != 0)
                            announceCheat(j1);
                        break;

                    case 21: // '\025'
                        if((flags2 & 0x100) != 0)
                            flags2 &= ~0x100;
                        else
                            flags2 |= 0x100;
                        if((stateFlags & 0x2000) != 0)
                            announceCheat(j1);
                        break;

                    case 22: // '\026'
                        if((flags2 & 0x200) != 0)
                            flags2 &= ~0x200;
                        else
                            flags2 |= 0x200;
                        if((stateFlags & 0x2000) != 0)
                            announceCheat(j1);
                        break;

                    case 23: // '\027'
                        // 5000 is added in the same unit as the race timers below.
                        level.bonusTime += 5000;
                        break;

                    default:
                        if((stateFlags & 0x2000) == 0)
                        {
                            // Row 17 clears all 15 name characters and saves the profile, only
                            // while bit 0x1000 is set and bit 0x2000 is clear.
                            if((stateFlags & 0x1000) != 0 && j1 == 17)
                            {
                                for(int l1 = 0; l1 < 15; l1++)
                                    player.nameChars[l1] = '\0';

                                player.save();
                            }
                        } else
                        {
                            announceCheat(j1);
                        }
                        break;
                    }
                    // A completed sequence resets the buffer, and continue skips normal handling
                    // of this key, so the final key of a sequence never reaches the menus or the
                    // game.
                    comboIndex = 0;
                    continue;
                }
                // After five buffered keys with no complete match the buffer restarts; a prefix of
                // up to five keys is therefore kept even if no row matches.
                if(last >= 4)
                    comboIndex = 0;
            } else
            if(k == cheatCode[comboIndex])
                comboIndex++;
            else
                comboIndex = 0;
            // Outside a race the key goes to the menu logic; during a race it goes to
            // handleGameKey.
            if((stateFlags & 0x2000) == 0)
            {
                if(j == 1)
                {
                    if((stateFlags & 0x1000) == 0)
                    {
                        if((stateFlags & 0x4000) != 0)
                        {
                            // Phase 6 is the name and number entry screen, split into subStates.
                            if(phase == 6)
                            {
                                switch(subState)
                                {
                                case 1: // '\001'
                                {
                                    // Bits 0x80 and 0x100 confirm the entry; any other key edits
                                    // the text.
                                    if((k & 0x80) != 128 && (k & 0x100) != 256)
                                    {
                                        // In the modes tested by isCngMode or isSprMode, keys 1
                                        // and 2 switch between name and number entry instead of
                                        // typing.
                                        if(!isCngMode() && !isSprMode() || (k & 2) != 2 && (k & 1) != 1)
                                        {
                                            boolean typed = false;
                                            if(textMode)
                                            {
                                                // A fresh slot is opened when the same key is not
                                                // repeated within 1000 time units for the name, or
                                                // 60 for the number; pressing the same key quickly
                                                // cycles letters in the current slot instead.
                                                if(lastKeyTime2 < flags - 1000 || lastKey2 != k)
                                                {
                                                    // Both buffers hold 10 chars, so slot indexes run
                                                    // from -1 (empty) to 9; keys 64, 4 and 32 are
                                                    // editing keys and never open a slot.
                                                    if(selectedSlot < 9 && k != 64 && k != 4 && k != 32)
                                                    {
                                                        typed = true;
                                                        selectedSlot++;
                                                    }
                                                    currentChar = ' ';
                                                    charPos = 0;
                                                }
                                            } else
                                            if(lastKeyTime2 < flags - 60 || lastKey2 != k)
                                            {
                                                if(numberLength < 9 && k != 64 && k != 4 && k != 32)
                                                {
                                                    typed = true;
                                                    numberLength++;
                                                }
                                                currentChar = ' ';
                                                charPos = 0;
                                            }
                                            lastKey2 = k;
                                            // Bits 0x10000 to 0x2000000 are the digit keys 0 to 9,
                                            // and bit 16 is passed as key 10.
                                            switch(k)
                                            {
                                            case 4: // '\004'
                                            case 64: // '@'
                                                if(textMode)
                                                {
                                                    // Key 64 on an empty name leaves the entry screen
                                                    // for subState 7.
                                                    if(selectedSlot == -1 && k == 64)
                                                        subState = 7;
                                                    if(selectedSlot > -1)
                                                        inputChars[selectedSlot--] = '\0';
                                                } else
                                                if(numberLength > -1)
                                                {
                                                    numberBuffer[numberLength--] = '\0';
                                                }
                                                // continue skips storing a char and updating
                                                // lastKeyTime2, so a delete never extends the
                                                // cycling window.
                                                continue;

                                            case 16: // '\020'
                                                selectKeyChar(10);
                                                break;

                                            case 32: // ' '
                                                capsLock = !capsLock;
                                                continue;

                                            case 0x10000:
                                                selectKeyChar(0);
                                                break;

                                            case 0x20000:
                                                selectKeyChar(1);
                                                break;

                                            case 0x40000:
                                                selectKeyChar(2);
                                                break;

                                            case 0x80000:
                                                selectKeyChar(3);
                                                break;

                                            case 0x100000:
                                                selectKeyChar(4);
                                                break;

                                            case 0x200000:
                                                selectKeyChar(5);
                                                break;

                                            case 0x400000:
                                                selectKeyChar(6);
                                                break;

                                            case 0x800000:
                                                selectKeyChar(7);
                                                break;

                                            case 0x1000000:
                                                selectKeyChar(8);
                                                break;

                                            case 0x2000000:
                                                selectKeyChar(9);
                                                break;

                                            default:
                                                // An unmapped key that had opened a slot gives it
                                                // back, so the length is unchanged.
                                                if(typed)
                                                {
                                                    if(textMode)
                                                        selectedSlot--;
                                                    else
                                                        numberLength--;
                                                }
                                                continue;
                                            }
                                            if(textMode)
                                            {
                                                // Letters A-Z are stored lowercase when capsLock is
                                                // off; +32 is the ASCII distance from upper to lower
                                                // case, e.g. 'A' (65) becomes 'a' (97).
                                                if(!capsLock && currentChar <= 'Z' && currentChar >= 'A')
                                                    inputChars[selectedSlot] = (char)(currentChar + 32);
                                                else
                                                    inputChars[selectedSlot] = currentChar;
                                            } else
                                            {
                                                // In number mode currentChar holds a digit value;
                                                // +48 turns it into the ASCII digit, e.g. 7 becomes
                                                // '7'.
                                                numberBuffer[numberLength] = (char)(currentChar + 48);
                                            }
                                            lastKeyTime2 = flags;
                                        } else
                                        {
                                            textMode = !textMode;
                                        }
                                        break;
                                    }
                                    // Confirming moves to subState 4 and restarts its timer, which
                                    // the frame update uses for its 27000 time-unit limit.
                                    stateStart = flags;
                                    subState = 4;
                                    stateStart = flags;
                                    char ac1[] = new char[10];
                                    for(int j2 = 0; j2 < 10; j2++)
                                    {
                                        ac1[j2] = '\0';
                                        // Zero chars are left as '\0'; trim() then removes them
                                        // from the ends, since trim drops every char up to and
                                        // including space.
                                        if(inputChars[j2] != 0)
                                            ac1[j2] = inputChars[j2];
                                    }

                                    String s = new String("");
                                    for(int k2 = 0; k2 < 10; k2++)
                                        if(numberBuffer[k2] != 0)
                                            s = (new StringBuffer()).append(s).append(numberBuffer[k2]).toString();

                                    String s1 = new String(numberBuffer);
                                    nameEntered = false;
                                    String s7 = new String(ac1);
                                    s7 = s7.trim();
                                    // The number is sent only in the modes tested by isCngMode or
                                    // isSprMode, otherwise null is passed.
                                    if(isCngMode() || isSprMode())
                                        startRequest(s7, s1);
                                    else
                                        startRequest(s7, null);
                                    break;
                                }

                                case 2: // '\002'
                                    // In the list, confirm keys move on; up keys scroll back to 0
                                    // and down keys scroll forward, keeping four visible rows,
                                    // e.g. with 10 entries listOffset stops at 6.
                                    if((k & 0x80) == 128 || (k & 0x100) == 256 || (k & 0x200000) == 0x200000)
                                        advanceCounter();
                                    if(((k & 1) == 1 || (k & 0x40000) == 0x40000) && listOffset > 0)
                                        listOffset--;
                                    if(((k & 2) == 2 || (k & 0x1000000) == 0x1000000) && listCount > 4)
                                        if(listOffset + 4 < listCount)
                                            listOffset++;
                                    break;

                                case 3: // '\003'
                                    if((k & 0x40) == 64 || (k & 0x100) == 256 || (k & 0x200000) == 0x200000)
                                        subState = 1;
                                    break;

                                case 5: // '\005'
                                    if((k & 0x80) == 128)
                                    {
                                        resetRace();
                                        flags = 0;
                                        phase++;
                                    }
                                    break;

                                case 6: // '\006'
                                    // Up and down both just flip menuLocked, making a two-option
                                    // choice.
                                    if((k & 1) == 1 || (k & 0x40000) == 0x40000)
                                        menuLocked = menuLocked ? false : true;
                                    else
                                    if((k & 2) == 2 || (k & 0x1000000) == 0x1000000)
                                        menuLocked = menuLocked ? false : true;
                                    else
                                    if((k & 0x200000) == 0x200000 || (k & 0x100) == 256 || (k & 0x80) == 128)
                                    {
                                        // With the first option the counter only advances; with
                                        // the other, race data, caches and the node graph are
                                        // rebuilt first.
                                        if(menuLocked)
                                        {
                                            advanceCounter();
                                        } else
                                        {
                                            resetRace();
                                            clearCaches();
                                            buildNodeGraph();
                                            advanceCounter();
                                        }
                                    }
                                    break;

                                case 7: // '\007'
                                    if((k & 1) == 1 || (k & 0x40000) == 0x40000)
                                        menuLocked = menuLocked ? false : true;
                                    else
                                    if((k & 2) == 2 || (k & 0x1000000) == 0x1000000)
                                        menuLocked = menuLocked ? false : true;
                                    else
                                    if((k & 0x200000) == 0x200000 || (k & 0x100) == 256 || (k & 0x80) == 128)
                                    {
                                        if(menuLocked)
                                        {
                                            subState = 1;
                                        } else
                                        {
                                            resetRace();
                                            advanceCounter();
                                        }
                                    }
                                    break;

                                default:
                                    break;
                                }
                            } else
                            if(!busy3)
                            {
                                // Before phase 2 a key only acts once fadeLevel reaches 3000;
                                // beyond phase 10 keys are ignored.
                                if(phase <= 10 && (fadeLevel >= 3000 || phase >= 2))
                                {
                                    // Phase 2 is the language choice: pressCount selects among
                                    // five entries (0..4) and confirming loads, applies and saves
                                    // it.
                                    if(phase == 2)
                                    {
                                        if((k & 0x80) == 128 || (k & 0x100) == 256 || (k & 0x200000) == 0x200000)
                                        {
                                            loadText(pressCount);
                                            setLocale(pressCount);
                                            saveLanguage();
                                            fadeLevel = 0;
                                            flags = 0;
                                            phase++;
                                        } else
                                        {
                                            // Left/right and up/down are checked separately, so
                                            // one key may move the choice only once per branch
                                            // while still staying within 0..4.
                                            if(((k & 4) == 4 || (k & 0x100000) == 0x100000) && pressCount > 0)
                                                pressCount--;
                                            else
                                            if(((k & 8) == 8 || (k & 0x400000) == 0x400000) && pressCount < 4)
                                                pressCount++;
                                            if(((k & 1) == 1 || (k & 0x40000) == 0x40000) && pressCount > 0)
                                                pressCount--;
                                            else
                                            if(((k & 2) == 2 || (k & 0x1000000) == 0x1000000) && pressCount < 4)
                                                pressCount++;
                                        }
                                    } else
                                    if(phase == 4)
                                    {
                                        if((k & 0x80) == 128)
                                        {
                                            // Accepting with no saved count starts at 5 and saves
                                            // it; declining sets the count to 0 and saves that.
                                            if(player.savedCount <= 0)
                                            {
                                                pendingCount = 5;
                                                player.savedCount = 5;
                                                player.save();
                                            } else
                                            {
                                                pendingCount = player.savedCount;
                                            }
                                            animating = true;
                                            fadeLevel = 0;
                                            flags = 0;
                                            phase++;
                                        } else
                                        if((k & 0x40) == 64)
                                        {
                                            fadeLevel = 0;
                                            flags = 0;
                                            pendingCount = 0;
                                            flags = 0;
                                            phase++;
                                            animating = false;
                                            player.savedCount = 0;
                                            player.save();
                                        }
                                    } else
                                    if((k & 0x200000) == 0x200000 || (k & 0x100) == 256)
                                    {
                                        fadeLevel = 0;
                                        flags = 0;
                                        phase++;
                                        // Skipping into phase 2 jumps straight past it when a
                                        // saved language loads, and phase 10 is always skipped
                                        // past.
                                        if(phase == 2)
                                            if(loadLanguage())
                                            {
                                                flags = 0;
                                                phase++;
                                            }
                                        if(phase == 10)
                                        {
                                            flags = 0;
                                            phase++;
                                        }
                                    }
                                }
                            } else
                            {
                                handleKey(k);
                            }
                        }
                    } else
                    {
                        handleKey(k);
                    }
                }
            } else
            {
                handleGameKey(k);
            }
        }

        // Pressed bits are cleared only after all were handled; bits set by other threads during
        // this loop are lost with them.
        keysPressed = 0;
        for(int k = 1; k != 0x4000000; k <<= 1)
        {
            // Releases are ignored until the first full frame has set initialized.
            if((k & keysReleased) != 0 && inputEnabled && initialized)
                if((stateFlags & 0x2000) != 0)
                {
                    if(gameState == 1)
                    {
                        eventFlags &= ~k;
                        cursorX2 = 0;
                        cursorY = 0;
                    }
                } else
                if((stateFlags & 0x1000) != 0)
                {
                    cursorX2 = 0;
                    cursorY = 0;
                }
        }

        keysReleased = 0;
        // The screen clock flags only advances once the scene is ready.
        if(sceneReady)
            flags += i;
        if((stateFlags & 0x2000) != 0)
        {
            switch(gameState)
            {
            case 1: // '\001'
                updatePhysics(i);
                break;

            case 2: // '\002'
                // Loading runs stages 0 to 6, one per frame; after stage 6 the race starts and
                // pending items are flushed once.
                if(pendingState >= 0)
                {
                    if(pendingState < 7)
                    {
                        // the race is loaded one stage per frame
                        switch(pendingState)
                        {
                        case 0: // '\0'
                            level.replayMode = 0;
                            try
                            {
                                loadMeshSet(level.meshSetId);
                                startMessage(level.introMessage, false);
                                // In race type 7 a valid stored car index is used for slot 0,
                                // otherwise the player's car.
                                if(level.raceType == 7 && lastKey[0] >= 0)
                                    byteMap[0] = lastKey[0];
                                else
                                    byteMap[0] = player.carIndex;
                                for(int j1 = 1; j1 < 6; j1++)
                                    byteMap[j1] = -1;

                                // give every other slot a random index not used yet
                                for(int l1 = 1; l1 < 6; l1++)
                                {
                                    int j3 = 0;
                                    // Math.abs(nextInt()) stays negative for Integer.MIN_VALUE;
                                    // the >= 6 test below catches any value outside 0..5 and moves
                                    // it on.
                                    byteMap[l1] = Math.abs(random.nextInt()) % 6;
                                    while(j3 < 6)
                                    {
                                        // On a clash or an out-of-range value the index is bumped
                                        // with wraparound and the whole check starts again, so
                                        // slots 0..5 end with distinct values. Example: if slot 0
                                        // holds 2 and slot 1 draws 2, slot 1 becomes 3.
                                        if(byteMap[l1] == byteMap[j3] && j3 != l1 || byteMap[l1] >= 6)
                                        {
                                            byteMap[l1]++;
                                            if(byteMap[l1] >= 6)
                                                byteMap[l1] = 0;
                                            j3 = 0;
                                        } else
                                        {
                                            j3++;
                                        }
                                    }
                                }

                                if(level.posX != -1)
                                {
                                    int i3 = level.posX;
                                    groupIndexArray = readIndexArray(i3);
                                    groupCounter = readSpriteData(i3);
                                    // sectionTimes has one entry per group; slot 2 is written only
                                    // when more than two groups exist, since the array may be
                                    // shorter.
                                    level.sectionTimes = new int[level.game.groupCounter];
                                    if(level.trackId == 0)
                                    {
                                        level.parTime = 35000;
                                        level.sectionTimes[0] = 30000;
                                        level.sectionTimes[1] = 30000;
                                        if(level.game.groupCounter > 2)
                                            level.sectionTimes[2] = 30000;
                                    } else
                                    if(level.trackId == level.game.trackId1)
                                    {
                                        level.parTime = 37000;
                                        level.sectionTimes[0] = 30000;
                                        level.sectionTimes[1] = 30000;
                                        if(level.game.groupCounter > 2)
                                            level.sectionTimes[2] = 30000;
                                    } else
                                    if(level.trackId == level.game.trackId6)
                                    {
                                        level.parTime = 30000;
                                        level.sectionTimes[0] = 30000;
                                        level.sectionTimes[1] = 30000;
                                        if(level.game.groupCounter > 2)
                                            level.sectionTimes[2] = 33000;
                                    } else
                                    if(level.trackId == level.game.trackId7)
                                    {
                                        level.parTime = 62000;
                                        level.sectionTimes[0] = 30000;
                                        level.sectionTimes[1] = 30000;
                                        if(level.game.groupCounter > 2)
                                            level.sectionTimes[2] = 35000;
                                    } else
                                    if(level.trackId == level.game.trackId5)
                                    {
                                        level.parTime = 51000;
                                        level.sectionTimes[0] = 30000;
                                        level.sectionTimes[1] = 30000;
                                        if(level.game.groupCounter > 2)
                                            level.sectionTimes[2] = 33000;
                                    } else
                                    if(level.trackId == level.game.trackId3)
                                    {
                                        level.parTime = 45000;
                                        level.sectionTimes[0] = 30000;
                                        level.sectionTimes[1] = 30000;
                                        if(level.game.groupCounter > 2)
                                            level.sectionTimes[2] = 35000;
                                    } else
                                    if(level.trackId == level.game.trackId2)
                                    {
                                        level.parTime = 62000;
                                        level.sectionTimes[0] = 30000;
                                        level.sectionTimes[1] = 30000;
                                        if(level.game.groupCounter > 2)
                                            level.sectionTimes[2] = 33000;
                                    } else
                                    if(level.trackId == level.game.trackId4)
                                    {
                                        level.parTime = 50000;
                                        level.sectionTimes[0] = 30000;
                                        level.sectionTimes[1] = 30000;
                                        if(level.game.groupCounter > 2)
                                            level.sectionTimes[2] = 30000;
                                    } else
                                    if(level.trackId == level.game.trackId8)
                                    {
                                        level.parTime = 40000;
                                        level.sectionTimes[0] = 30000;
                                        level.sectionTimes[1] = 30000;
                                        if(level.game.groupCounter > 2)
                                            level.sectionTimes[2] = 30000;
                                    }
                                    level.game.currentParTime = level.parTime;
                                }
                                if(level.raceType == 7)
                                {
                                    if(level.checkpointSet != -1)
                                    {
                                        int j2 = level.checkpointSet;
                                        checkpoints = readIndexArray(j2);
                                        checkpointCount = readSpriteData(j2);
                                        // The third value of each checkpoint triple is shifted
                                        // right by 8, dropping its low byte.
                                        for(int k4 = 0; k4 < checkpointCount; k4++)
                                            checkpoints[k4 * 3 + 2] >>= 8;

                                    }
                                    // Five medal times, fastest first, are built from three parts
                                    // each by toTime.
                                    if(level.medalTimes == null)
                                        level.medalTimes = new int[5];
                                    if(level.trackId == 0)
                                    {
                                        level.medalTimes[0] = level.game.toTime(1, 27, 45);
                                        level.medalTimes[1] = level.game.toTime(1, 30, 8);
                                        level.medalTimes[2] = level.game.toTime(1, 38, 32);
                                        level.medalTimes[3] = level.game.toTime(1, 43, 12);
                                        level.medalTimes[4] = level.game.toTime(1, 47, 45);
                                    } else
                                    if(level.trackId == level.game.trackId1)
                                    {
                                        level.medalTimes[0] = level.game.toTime(1, 29, 51);
                                        level.medalTimes[1] = level.game.toTime(1, 34, 11);
                                        level.medalTimes[2] = level.game.toTime(1, 39, 65);
                                        level.medalTimes[3] = level.game.toTime(1, 43, 0);
                                        level.medalTimes[4] = level.game.toTime(1, 47, 24);
                                    } else
                                    if(level.trackId == level.game.trackId2)
                                    {
                                        level.medalTimes[0] = level.game.toTime(2, 18, 0);
                                        level.medalTimes[1] = level.game.toTime(2, 22, 11);
                                        level.medalTimes[2] = level.game.toTime(2, 28, 65);
                                        level.medalTimes[3] = level.game.toTime(2, 32, 0);
                                        level.medalTimes[4] = level.game.toTime(2, 38, 24);
                                    } else
                                    if(level.trackId == level.game.trackId3)
                                    {
                                        level.medalTimes[0] = level.game.toTime(2, 1, 0);
                                        level.medalTimes[1] = level.game.toTime(2, 3, 2);
                                        level.medalTimes[2] = level.game.toTime(2, 11, 0);
                                        level.medalTimes[3] = level.game.toTime(2, 19, 12);
                                        level.medalTimes[4] = level.game.toTime(2, 22, 45);
                                    } else
                                    if(level.trackId == level.game.trackId4)
                                    {
                                        level.medalTimes[0] = level.game.toTime(2, 1, 90);
                                        level.medalTimes[1] = level.game.toTime(2, 3, 75);
                                        level.medalTimes[2] = level.game.toTime(2, 6, 0);
                                        level.medalTimes[3] = level.game.toTime(2, 11, 12);
                                        level.medalTimes[4] = level.game.toTime(2, 16, 45);
                                    } else
                                    if(level.trackId == level.game.trackId5)
                                    {
                                        level.medalTimes[0] = level.game.toTime(2, 5, 89);
                                        level.medalTimes[1] = level.game.toTime(2, 7, 41);
                                        level.medalTimes[2] = level.game.toTime(2, 9, 45);
                                        level.medalTimes[3] = level.game.toTime(2, 11, 44);
                                        level.medalTimes[4] = level.game.toTime(2, 15, 1);
                                    } else
                                    if(level.trackId == level.game.trackId6)
                                    {
                                        level.medalTimes[0] = level.game.toTime(1, 39, 3);
                                        level.medalTimes[1] = level.game.toTime(1, 41, 2);
                                        level.medalTimes[2] = level.game.toTime(1, 43, 0);
                                        level.medalTimes[3] = level.game.toTime(1, 46, 12);
                                        level.medalTimes[4] = level.game.toTime(1, 49, 45);
                                    } else
                                    if(level.trackId == level.game.trackId7)
                                    {
                                        level.medalTimes[0] = level.game.toTime(2, 24, 3);
                                        level.medalTimes[1] = level.game.toTime(2, 30, 36);
                                        level.medalTimes[2] = level.game.toTime(2, 35, 64);
                                        level.medalTimes[3] = level.game.toTime(2, 42, 48);
                                        level.medalTimes[4] = level.game.toTime(2, 50, 76);
                                    } else
                                    if(level.trackId == level.game.trackId8)
                                    {
                                        level.medalTimes[0] = level.game.toTime(2, 40, 0);
                                        level.medalTimes[1] = level.game.toTime(2, 45, 0);
                                        level.medalTimes[2] = level.game.toTime(2, 50, 0);
                                        level.medalTimes[3] = level.game.toTime(2, 55, 0);
                                        level.medalTimes[4] = level.game.toTime(3, 0, 0);
                                    }
                                    // Unlike sectionTimes, slot 2 here is written unguarded for
                                    // most tracks, so these tracks need at least three groups; a
                                    // second trackId4 branch below is never reached because the
                                    // earlier one matches first.
                                    level.splitTimes = new int[level.game.groupCounter];
                                    if(level.trackId == 0)
                                    {
                                        level.splitTimes[0] = 23000;
                                        level.splitTimes[1] = 44000;
                                        level.splitTimes[2] = 71000;
                                    } else
                                    if(level.trackId == level.game.trackId1)
                                    {
                                        level.splitTimes[0] = 24100;
                                        level.splitTimes[1] = 50000;
                                        level.splitTimes[2] = 70300;
                                    } else
                                    if(level.trackId == level.game.trackId2)
                                    {
                                        level.splitTimes[0] = 37000;
                                        level.splitTimes[1] = 74400;
                                        level.splitTimes[2] = 110000;
                                    } else
                                    if(level.trackId == level.game.trackId3)
                                    {
                                        level.splitTimes[0] = level.game.toTime(0, 33, 50);
                                        level.splitTimes[1] = level.game.toTime(1, 4, 60);
                                        level.splitTimes[2] = level.game.toTime(1, 34, 0);
                                    } else
                                    if(level.trackId == level.game.trackId4)
                                    {
                                        level.splitTimes[0] = 27200;
                                        level.splitTimes[1] = 53770;
                                        level.splitTimes[2] = 94100;
                                    } else
                                    if(level.trackId == level.game.trackId5)
                                    {
                                        level.splitTimes[0] = 40000;
                                        level.splitTimes[1] = 71000;
                                        level.splitTimes[2] = 100000;
                                    } else
                                    if(level.trackId == level.game.trackId6)
                                    {
                                        level.splitTimes[0] = 21500;
                                        level.splitTimes[1] = 53200;
                                        level.splitTimes[2] = 81000;
                                    } else
                                    if(level.trackId == level.game.trackId7)
                                    {
                                        level.splitTimes[0] = 42400;
                                        level.splitTimes[1] = 70000;
                                        level.splitTimes[2] = 107000;
                                    } else
                                    if(level.trackId == level.game.trackId4)
                                    {
                                        level.splitTimes[0] = 26200;
                                        level.splitTimes[1] = 52770;
                                        if(level.game.groupCounter > 2)
                                            level.splitTimes[2] = 92600;
                                    } else
                                    if(level.trackId == level.game.trackId8)
                                    {
                                        level.splitTimes[0] = 32500;
                                        level.splitTimes[1] = 65000;
                                        if(level.game.groupCounter > 2)
                                            level.splitTimes[2] = 97500;
                                    }
                                }
                                loadEntries(level.entries);
                                String s6 = level.meshFile;
                                if(level.meshFile != null)
                                    meshes = loadMeshes(s6, 5);
                                else
                                    meshes = null;
                            }
                            catch(Exception exception)
                            {
                                exception.printStackTrace();
                            }
                            break;

                        case 1: // '\001'
                            try
                            {
                                loadStage = 2;
                                int k1 = level.resourceCount;
                                loadStage = 0;
                                applyLevelSettings();
                                loadVertexData(level.vertexFile, level.vertexCount);
                                // Start camera position comes from the first two shorts of this
                                // level's 5-short record, scaled by 16.
                                cameraX = glyphWidths[levelIndex * 5] << 4;
                                cameraZ = glyphWidths[levelIndex * 5 + 1] << 4;
                                carY = 0;
                                // 0x400000 is a quarter of the 24-bit angle range also used by the
                                // 0x400000 offset in stage 4.
                                bonusCount = 0x400000;
                            }
                            catch(Exception exception)
                            {
                                // a failed stage is skipped
                            }
                            break;

                        case 2: // '\002'
                            try
                            {
                                level.bonusTime = 0;
                                repeatCount = 1;
                                Appearance appearance = new Appearance();
                                appearance.setCompositingMode(compositeT);
                                for(int i1 = 0; i1 < 4; i1++)
                                {
                                    String s8;
                                    if(i1 == 0)
                                        s8 = "pointer_01.png";
                                    else
                                    if(i1 == 1)
                                        s8 = "pointer_02.png";
                                    else
                                    if(i1 == 2)
                                        s8 = "pointer_03.png";
                                    else
                                        s8 = "pointer_04.png";
                                    Image image1 = loadImage(s8);
                                    // 100 is the M3G Image2D format RGBA.
                                    Image2D image2d = new Image2D(100, image1);
                                    sprites[i1] = new Sprite3D(false, image2d, appearance);
                                }

                                flashImages = new Image2D[2];
                                flashImages[0] = createImage2D("a_flash1.png");
                                flashImages[1] = createImage2D("a_flash2.png");
                                blinkTimer = 0;
                                blinkDuration = 0;
                                blinking = false;
                                hitCount = 0;
                                // Four cars are made here; stage 5 relies on exactly four entries
                                // of cars.
                                for(int k5 = 0; k5 < 4; k5++)
                                    cars[k5] = new Actor(this, false);

                                for(int j2 = 0; j2 < 1; j2++)
                                    activeRacers[j2] = new Actor(this, false);

                                animBundleB = new Actor[6];
                                animBundleC = new Actor[6];
                                for(int l3 = 0; l3 < 1; l3++)
                                {
                                    activeRacers[l3].setSteering(-20);
                                    activeRacers[l3].placeOnPath(glyphWidths, spawnX, averageEdgeLength);
                                    activeRacers[l3].update();
                                    activeRacers[l3].ghost = true;
                                    activeRacers[l3].visible = true;
                                    activeRacers[l3].setCar(-2);
                                    activeRacers[l3].checkpointSet = 100;
                                    activeRacers[l3].raceType = 100;
                                    activeRacers[l3].trackId = 100;
                                    activeRacers[l3].savedCount = 100;
                                    activeRacers[l3].health = 100;
                                    activeRacers[l3].locked = true;
                                }

                                if(level.modelFile != null && level.modelIndex != -1)
                                    loadModel(level.modelFile, level.modelIndex);
                            }
                            catch(Exception exception)
                            {
                                // a failed stage is skipped
                            }
                            break;

                        case 3: // '\003'
                            loadGhostData();
                            break;

                        case 4: // '\004'
                        {
                            cameraPhase = 0;
                            // Heading is scaled by 256 relative to the angle tables, so it is
                            // shifted down by 8; the results carry 14 fractional bits, removed by
                            // the >> 14 below.
                            int k3 = -Actor.cos(cars[0].heading >> 8);
                            int l3 = -Actor.sin(cars[0].heading >> 8);
                            // Adding 0x400000 turns the heading by a quarter, giving the sideways
                            // direction.
                            int i4 = cars[0].heading + 0x400000;
                            int k4 = -Actor.cos(i4 >> 8);
                            int l4 = -Actor.sin(i4 >> 8);
                            int i5 = 0;
                            while(i5 < 1) 
                            {
                                int k5 = k3 >> 14;
                                int l5 = l3 >> 14;
                                if(level.replayMode == 0)
                                {
                                    // In normal mode the car is put 7000 units back along the line
                                    // from track point 5 to track point 10 (both scaled by 16); a
                                    // zero-length line would divide by zero.
                                    int i6 = cars[0].trackPoints[10] << 4;
                                    int k6 = cars[0].trackPoints[11] << 4;
                                    int l6 = i6 - (cars[0].trackPoints[5] << 4);
                                    int i7 = k6 - (cars[0].trackPoints[6] << 4);
                                    float f2 = Actor.sqrt((float)(l6 * l6 + i7 * i7));
                                    cars[0].posX = i6 - (int)((float)l6 / f2 * 7000F);
                                    cars[0].posZ = k6 - (int)((float)i7 / f2 * 7000F);
                                } else
                                {
                                    cars[0].posX = cars[0].trackPoints[10] << 4;
                                    cars[0].posZ = cars[0].trackPoints[11] << 4;
                                }
                                cars[0].speed = 0;
                                i5++;
                                cars[0].posX += k5;
                                cars[0].posZ += l5;
                                // The car is then moved 600 units sideways, again in 14-bit fixed
                                // point.
                                cars[0].posX += (k4 * -600) >> 14;
                                cars[0].posZ += (l4 * -600) >> 14;
                                cars[0].update();
                            }
                            bonusCount = cars[0].heading;
                            int k1 = cars[0].trackPoints[0] << 4;
                            int l2 = cars[0].trackPoints[(cars[0].pointCount - 1) * 5] << 4;
                            Math.abs(l2 - k1);
                            break;
                        }

                        case 5: // '\005'
                            for(int l = 0; l < 4; l++)
                                animBundleB[l] = cars[l];

                            animBundleB[4] = animExtra;
                            for(int i2 = 0; i2 < 1; i2++)
                                animBundleB[5] = activeRacers[0];

                            for(int k2 = 0; k2 < 4; k2++)
                                animBundleC[k2] = cars[k2];

                            animBundleC[4] = animExtra;
                            for(int j3 = 0; j3 < 1; j3++)
                                animBundleC[5] = activeRacers[0];

                            // Two settling steps run with the value 1310 so the cars come to rest
                            // before the race starts; impulses are cleared between integration and
                            // collision.
                            for(int j4 = 0; j4 < 2; j4++)
                            {
                                for(int j5 = 0; j5 < 4; j5++)
                                    cars[j5].integrate(i, 1310);

                                for(int j6 = 0; j6 < 4; j6++)
                                {
                                    cars[j6].impulseX = 0;
                                    cars[j6].impulseY = 0;
                                    cars[j6].impulseZ = 0;
                                }

                                // Only car 0 is collided against the others; cars 1 to 3 are not
                                // tested against each other.
                                for(int j7 = 1; j7 < 4; j7++)
                                    cars[0].collide(cars[j7], i, 1310);

                                for(int k7 = 0; k7 < 4; k7++)
                                    cars[k7].applyMotion(i, 1310);

                            }

                            updateCamera(100);
                            updateView();
                            if(finalPhase && level.raceType == 7)
                            {
                                animExtra.start();
                                finished = 1;
                            }
                            break;

                        case 6: // '\006'
                            if(level.replayMode == 0)
                                finished2 = true;
                            else
                                finished2 = false;
                            break;

                        default:
                            break;
                        }
                        // pendingState advances even if a stage threw, so loading always finishes
                        // after seven frames.
                        pendingState++;
                        pendingAction = -1;
                    } else
                    {
                        setGameState(1);
                        if(pendingCount > 0 && !dismissed && level.replayMode == 0)
                            flushPending(true);
                    }
                }
                break;

            case 3: // '\003'
                if(nextState != 0 && gameMode2 != 4)
                    if(nextState == 1)
                    {
                        // Leaving needs two confirmations: the first shows the prompt, the second
                        // resets and returns to the back menu.
                        if(exitConfirmed)
                        {
                            exitConfirmed = false;
                            cars[0].lap = 0;
                            frameCounter = 0;
                            level.replayMode = 0;
                            initDefaults();
                            currentScreen = backMenu;
                            // 4097 sets bits 0x1000 and 0x1, switching the state to the game loop
                            // branch.
                            setFlags(4097);
                            keysPressed = 0;
                            keysReleased = 0;
                        } else
                        {
                            exitConfirmed = true;
                            showMenuEntry(100);
                        }
                    } else
                    if(nextState == 3)
                    {
                        initDefaults();
                        reset();
                    } else
                    if(nextState == 2)
                    {
                        initDefaults();
                        gameState = returnState;
                        if(pendingCount > 0)
                            flushPending(false);
                    } else
                    {
                        nextState = 0;
                    }
                break;

            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
                updateRace(i);
                break;

            case 7: // '\007'
                setGameState(0);
                break;
            }
        } else
        if((stateFlags & 0x1000) == 0)
        {
            if((stateFlags & 0x4000) != 0)
            {
                int l = fadeLevel;
                if(!busy3)
                {
                    // On the waiting phases fadeLevel is held at 3000 so keys stay enabled and the
                    // timer never auto-advances.
                    if(phase == 4 || phase == 2 || phase == -99 || phase == 6)
                        fadeLevel = 3000;
                    else
                        fadeLevel += i;
                    // A phase advances by itself after 5000 time units, or after 2000 in phase 8.
                    if(fadeLevel > 5000 || phase == 8 && fadeLevel > 2000)
                    {
                        fadeLevel = 0;
                        flags = 0;
                        phase++;
                        if(phase == 2)
                            if(loadLanguage())
                            {
                                flags = 0;
                                phase++;
                            }
                    }
                    if(phase == 3)
                    {
                        // The first visit marks the intro seen and saves; phase 3 then waits for
                        // readyFlag.
                        if(player.introSeen == 0)
                        {
                            phase = 3;
                            player.introSeen = 1;
                            player.save();
                            readyFlag = false;
                        }
                        if(readyFlag)
                            phase++;
                    }
                    // l != 0 makes this run only on the frame the fade had advanced from, not on
                    // re-entry with a zero level.
                    if(phase == 5 && l != 0)
                        if(saveEnabled)
                        {
                            phase = 6;
                            for(int l1 = 0; l1 < 10; l1++)
                                inputChars[l1] = '\0';

                            for(int i2 = 0; i2 < 10; i2++)
                                numberBuffer[i2] = '\0';

                            selectedSlot = -1;
                            numberLength = -1;
                            lastKeyTime2 = 0;
                            capsLock = true;
                            menuLocked = true;
                            introPending = true;
                            stateStart = flags;
                            subState = 4;
                            if(saveEnabled)
                            {
                                stateStart = flags;
                                if(!nameEntered)
                                {
                                    nameChecked = true;
                                    boolean flag1 = false;
                                    for(int i3 = 0; i3 < 15; i3++)
                                    {
                                        // A saved name is used if any of its 15 chars is non-zero;
                                        // otherwise the midlet nickname, with null or empty
                                        // counting as no name.
                                        if(player.nameChars[i3] == 0)
                                            continue;
                                        flag1 = true;
                                        break;
                                    }

                                    if(flag1)
                                    {
                                        playerName = new String();
                                        for(int j3 = 0; j3 < 15; j3++)
                                            if(player.nameChars[j3] != 0 && player.nameChars[j3] != 0)
                                                playerName = (new StringBuffer()).append(playerName).append(player.nameChars[j3]).toString();

                                        hasName = true;
                                    } else
                                    {
                                        hasName = false;
                                        actionPending = false;
                                        playerName = midlet.getNickname();
                                        if(playerName != null)
                                            if(playerName.length() == 0)
                                                hasName = false;
                                            else
                                                hasName = true;
                                        else
                                            hasName = false;
                                    }
                                }
                                if(!hasName)
                                {
                                    if(nameChecked)
                                        subState = 5;
                                    else
                                        subState = 7;
                                } else
                                {
                                    subState = 6;
                                    menuLocked = true;
                                }
                                introPending = false;
                            } else
                            {
                                resetRace();
                                clearCaches();
                                buildNodeGraph();
                                advanceCounter();
                            }
                            textMode = true;
                        } else
                        {
                            phase = 7;
                        }
                    if(phase == 6)
                        switch(subState)
                        {
                        default:
                            break;

                        case 4: // '\004'
                            // The wait times out to subState 5 after 27000 time units since
                            // stateStart.
                            if(flags - stateStart > 27000)
                                subState = 5;
                            else
                            if(introPending && actionPending)
                            {
                                introPending = false;
                                if(hasName)
                                    subState = 6;
                                else
                                    subState = 7;
                            }
                            break;
                        }
                    // Past phase 10 the intro ends and 4096 sets only bit 0x1000.
                    if(phase > 10)
                    {
                        finishIntro();
                        setFlags(4096);
                    }
                } else
                {
                    // While busy3 the clock is wound back by the elapsed time, cancelling the
                    // earlier increment so screen timers stand still.
                    flags -= i;
                }
            }
        } else
        {
            updateGameLoop(i);
        }
        initialized = true;
    }

    /**
     * Written from event callbacks and read in the update thread, hence volatile; each holds one
     * bit per key.
     */
    private volatile int keysPressed;
    private volatile int keysReleased;
    public volatile boolean actionPending;
    volatile int pendingAction;
    volatile int pendingState;
    private static WRC3D midlet;
    private static boolean exitConfirmed;
    protected Image images[];
    protected byte rawData[][];
    protected Image images2[];
    protected int pendingCount;
    protected int flags;
    protected String statusText;
    private Mesh meshes[];
    private byte cursorX2;
    private short cursorY;
    private boolean animating;
    private int comboIndex;
    private int comboBuffer[];
    private boolean sceneReady;
    private boolean inputEnabled;
    private boolean initialized;
    private boolean showFps;
    private int blinkDuration;
    private boolean blinking;
    private int nextState;
    private int returnState;
    private boolean dismissed;
    private int cameraPhase;
    private int levelIndex;
    private int carY;
    private int spawnX;
    private int averageEdgeLength;
    private boolean finalPhase;
    private int hitCount;
    private int listCount;
    private int listOffset;
    private Image2D flashImages[];
    private int blinkTimer;
    private int checkpointCount;
    private int checkpoints[];
    private int repeatCount;
    private int byteMap[];
    private Actor animExtra;
    private Sprite3D sprites[];
    private Actor activeRacers[];
    private int fadeLevel;
    private int phase;
    private boolean readyFlag;
    private int pressCount;
    private boolean capsLock;
    private Actor backMenu;
    private Actor currentScreen;
    private byte gameMode2;
    private boolean busy3;
    private int stateStart;
    private int lastKey2;
    private int lastKeyTime2;
    private int numberLength;
    private int selectedSlot;
    private char currentChar;
    private int charPos;
    private boolean introPending;
    private int subState;
    private boolean textMode;
    private boolean menuLocked;
    private char inputChars[];
    private int cheatCode[];
    private int cheatTable[][];
    private char numberBuffer[];
    private Random random;
    public Actor player;
    public boolean hasName;
    public boolean nameChecked;
    public String playerName;
    public boolean saveEnabled;
    public boolean nameEntered;
    int viewMode;
    float floatArray[];
    boolean finished2;
    int counterE;
    int eventFlags;
    Transform cameraTransform;
    int bonusCount;
    int loadStage;
    int counterM;
    int frameCounter;
    short glyphWidths[];
    byte byteArrayQ[];
    byte byteArrayR[];
    byte byteArrayS[];
    byte byteArrayT[];
    byte animData[];
    int lastOption;
    int finished;
    int recordA;
    Actor activeNode;
    int clipWidth;
    int flags2;
    int stateFlags;
    PolygonMode polygonMode2;
    CompositingMode blendMode;
    CompositingMode compositeT;
    int gameState;
    int cameraX;
    int cameraZ;
    Actor level;
    int checkpoint2;
    int lastKey[];
    int cursor;
    int lastMove;
    int headingAngle;
    int kind;
    byte byteArrayAJ[];
    byte auxBytes[];
    int gridOffset;
    int currentIndex;
    Actor cars[];
    Actor animBundleB[];
    Actor animBundleC[];
    int groupCounter;
    int groupIndexArray[];
    int carCount;
}
