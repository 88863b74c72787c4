"""The /db tables: screens, commands, events and the game's numbers, as Main.loadDatabase reads them.

File: 3 ignored bytes, byte 3 = table count; per table: column count, one width (1..4 bytes) per
column, u16 row count, then the cells row by row, big-endian (only the first byte of a cell
sign-extends). Main reads the whole file with one read() into a 2531-byte buffer.
The numbers of actions, conditions and painters are the ones Main's dispatch switches call:
dispatchAction, checkCondition and paintScreen.
"""
import struct

# dispatchAction: action number -> Main method
ACTIONS = dict(initSettings=1, loadForBoot=2, loadForGame=3, loadForGameAndSave=4, saveForExit=5,
               stopMusicAndLoad=6, loadCommonAssets=8, onLeftKey=9, applyChosenMode=10,
               loadForMenuAndSave=11, resetIfActive=12, enableSound=13, toggleMute=14,
               resetProgress=15, saveDifficulty=16, restoreDifficulty=17, saveGame=18,
               toggleSoundOnLeftRight=19, initGameStats=20, playSong=21, stopSong=22,
               storeHighScore=23, startGame=24, startRun=25, setScaleFromRatio=26,
               beginBeatPhase=27, runBeat=28, runGood=29, runBad=30, runTick=31, pauseGame=32,
               startAudioClock=35, pauseAudioClock=36, advanceLevel=37)
# checkCondition: condition number -> Main method; 0x80 negates, 0 is always true
CONDS = dict(isGetMoreEnabled=1, supportsSaving=2, isPausable=3, isSkippable=4, isNewHighScore=5,
             isGameOver=6, isSongFinished=7, isLastSection=8, isIdle=9)
NEVER = 0x80
# commands (table 1 rows; their label is text 22 + command)
CONTINUE, YES, NO, SELECT, BACK, PLAY, PAUSE, SKIP, MENU, OK, DEMO_LINK = 0, 2, 3, 4, 6, 8, 12, 13, 15, 17, 18
OPTIONS, MORE_GAMES, HELP, ABOUT, SOUND, RESET, QUIT_GAME, EXIT = 19, 23, 24, 25, 27, 29, 31, 32
# events raised by the code
TIMEOUT, KEY, BOOTED, DONE, LOST, WON = 33, 34, 35, 36, 37, 38
# effects: 1..51 go to that screen, 52.. are the deferred runs of tables 2 and 3
QUIT, RUN_ITEM, HANDLED, BACK_TO = -1, -2, -3, -4
SAVE_AND_MENU, NEW_GAME, NEXT_LEVEL, LEAVE_GAME = 52, 53, 54, 55
# screens
MAIN, OPTIONS_S, PAUSE_S, EXIT_Q, BOOT, SPLASH, EXITING, HELP_TOPICS, MENU_LOADER = 1, 2, 3, 4, 5, 6, 7, 8, 9
HELP_TEXT, COUNTDOWN, PLAY_S, IN_GAME_HELP, ABOUT_S, PRE_GAME, QUIT_Q, SOUND_Q = 10, 12, 13, 17, 19, 24, 25, 28
MODES, DIFFICULTY, GAME_OVER, FINALE, WIN_ANIM, LOSE_ANIM, RESULTS, RESET_Q = 31, 32, 34, 37, 39, 40, 41, 50


def c0(tick=0, exit=0, entry=0, once=0):
    return ACTIONS.get(tick, 0) | ACTIONS.get(exit, 0) << 8 | ACTIONS.get(entry, 0) << 16 | ACTIONS.get(once, 0) << 24


def c1(redraw=1, music=255, timeout=0):
    # redraw: paint every frame (lists and texts unfold row by row over time);
    # music: the track the screen starts once it is shown (255 = none)
    return redraw | music << 8 | timeout << 16


def c2(marker=0, slot=0, text=0):
    # marker 1: the scrolling text widget (sprite slot, text 55 + text or screenText() for 0);
    # marker 2: a selection list of its own (screens 8, 31, 32)
    return marker | slot << 8 | text << 16


# table 0: one row per screen 0..51 (52 and 58 are built in)
SCREENS = {
    SPLASH: (c0(entry='initSettings'), c1(), 0),
    BOOT: (c0(tick='loadForBoot'), c1(), 0),
    SOUND_Q: (0, c1(), 0),
    MAIN: (0, c1(music=0), 0),
    OPTIONS_S: (0, c1(), 0),
    RESET_Q: (0, c1(), 0),
    EXIT_Q: (0, c1(), 0),
    EXITING: (c0(tick='saveForExit'), c1(), 0),
    HELP_TOPICS: (0, c1(), c2(2)),
    HELP_TEXT: (0, c1(), c2(1)),
    ABOUT_S: (0, c1(), c2(1)),
    MODES: (0, c1(), c2(2)),
    DIFFICULTY: (c0(entry='saveDifficulty'), c1(), c2(2)),
    PRE_GAME: (c0(tick='loadForGameAndSave', exit='startGame'), c1(), 0),
    COUNTDOWN: (c0(tick='runBeat', entry='beginBeatPhase', once='playSong'), c1(), 0),
    PLAY_S: (c0(tick='runTick', entry='startGame'), c1(), 0),
    PAUSE_S: (c0(entry='pauseGame', once='stopSong'), c1(), 0),
    IN_GAME_HELP: (0, c1(), c2(1)),
    QUIT_Q: (0, c1(), 0),
    MENU_LOADER: (c0(tick='loadForMenuAndSave'), c1(), 0),
    WIN_ANIM: (c0(tick='runGood'), c1(timeout=3000), 0),
    LOSE_ANIM: (c0(tick='runBad'), c1(timeout=3000), 0),
    RESULTS: (0, c1(), c2(1)),
    FINALE: (c0(entry='startRun'), c1(), c2(1)),
    GAME_OVER: (0, c1(), c2(1)),
}

# table 1: the slot of each command: 2 = an item of the screen's list, else a soft key slot
# (-6 left: 0, else 5; -7 right: 1, else 3; fire: 5; clear: 3)
SLOTS = {CONTINUE: 5, YES: 5, NO: 3, SELECT: 5, BACK: 3, PLAY: 2, PAUSE: 1, SKIP: 0, MENU: 1, OK: 5,
         DEMO_LINK: 0, OPTIONS: 2, MORE_GAMES: 2, HELP: 2, ABOUT: 2, SOUND: 2, RESET: 2, QUIT_GAME: 2, EXIT: 2}


def code(cond=0, act=None, eff=0):
    return CONDS.get(cond, cond) | ACTIONS.get(act, 0) << 8 | eff << 16


# table 4: (screen, event) -> condition | action | effect. The condition also decides whether a
# command is offered on that screen.
EVENTS = [
    (SPLASH, BOOTED, code(eff=BOOT)),
    (BOOT, DONE, code(eff=SOUND_Q)),            # Main sends 28 to the language list while none is chosen
    (SOUND_Q, YES, code(act='enableSound', eff=SAVE_AND_MENU)),
    (SOUND_Q, NO, code(eff=SAVE_AND_MENU)),
    (MAIN, SELECT, code(eff=RUN_ITEM)),
    (MAIN, PLAY, code(eff=MODES)),
    (MAIN, OPTIONS, code(eff=OPTIONS_S)),
    (MAIN, MORE_GAMES, code('isGetMoreEnabled', eff=HANDLED)),
    (MAIN, HELP, code(eff=HELP_TOPICS)),
    (MAIN, ABOUT, code(eff=ABOUT_S)),
    (MAIN, EXIT, code(eff=EXIT_Q)),
    (EXIT_Q, YES, code(eff=EXITING)),
    (EXIT_Q, NO, code(eff=BACK_TO)),
    (EXITING, DONE, code(eff=QUIT)),
    (OPTIONS_S, SELECT, code(eff=RUN_ITEM)),
    (OPTIONS_S, SOUND, code(act='toggleMute', eff=HANDLED)),
    (OPTIONS_S, RESET, code(eff=RESET_Q)),
    (OPTIONS_S, BACK, code(eff=MENU_LOADER)),
    (RESET_Q, YES, code(act='resetProgress', eff=BACK_TO)),
    (RESET_Q, NO, code(eff=BACK_TO)),
    (MENU_LOADER, DONE, code(eff=MAIN)),
    (HELP_TOPICS, SELECT, code(eff=HELP_TEXT)),
    (HELP_TOPICS, BACK, code(eff=MAIN)),
    (HELP_TEXT, BACK, code(eff=BACK_TO)),
    (ABOUT_S, BACK, code(eff=BACK_TO)),
    (MODES, SELECT, code(eff=DIFFICULTY)),
    (MODES, BACK, code(eff=MAIN)),
    (DIFFICULTY, SELECT, code(act='applyChosenMode', eff=NEW_GAME)),
    (DIFFICULTY, BACK, code(act='restoreDifficulty', eff=BACK_TO)),
    (PRE_GAME, DONE, code(eff=COUNTDOWN)),
    (COUNTDOWN, DONE, code(eff=PLAY_S)),
    (COUNTDOWN, PAUSE, code(eff=PAUSE_S)),
    (COUNTDOWN, SKIP, code('isSkippable', eff=HANDLED)),
    (PLAY_S, PAUSE, code(eff=PAUSE_S)),
    (PLAY_S, SKIP, code('isSkippable', eff=HANDLED)),
    (PLAY_S, LOST, code(eff=LOSE_ANIM)),
    (PLAY_S, WON, code(eff=WIN_ANIM)),
    (PAUSE_S, SELECT, code(eff=RUN_ITEM)),
    (PAUSE_S, BACK, code(eff=COUNTDOWN)),
    (PAUSE_S, HELP, code(eff=IN_GAME_HELP)),
    (PAUSE_S, SOUND, code(act='toggleMute', eff=HANDLED)),
    (PAUSE_S, QUIT_GAME, code(eff=QUIT_Q)),
    (IN_GAME_HELP, BACK, code(eff=BACK_TO)),
    (QUIT_Q, YES, code(eff=LEAVE_GAME)),
    (QUIT_Q, NO, code(eff=BACK_TO)),
    (WIN_ANIM, TIMEOUT, code(eff=RESULTS)),
    (LOSE_ANIM, TIMEOUT, code(eff=GAME_OVER)),
    (RESULTS, CONTINUE, code(act='advanceLevel', eff=NEXT_LEVEL)),
    (RESULTS, MENU, code(eff=LEAVE_GAME)),
    (FINALE, OK, code(eff=LEAVE_GAME)),
    (FINALE, MENU, code(eff=LEAVE_GAME)),
    (GAME_OVER, OK, code(eff=LEAVE_GAME)),
    (GAME_OVER, MENU, code(eff=LEAVE_GAME)),
]

# tables 2 and 3: each deferred effect is a run of rows; the first row whose condition holds acts,
# so every run ends with a condition-0 row. The effect is signed, as in table 4.
DEFERRED = [
    [code(act='resetIfActive', eff=MENU_LOADER)],                                     # 52: the loader saves
    [code(act='initGameStats', eff=PRE_GAME)],                                        # 53
    [code('isSongFinished', eff=FINALE), code(eff=COUNTDOWN)],                        # 54
    [code('isNewHighScore', act='storeHighScore', eff=SAVE_AND_MENU), code(eff=SAVE_AND_MENU)],  # 55
]

# table 8: rating + perfect streak (0..6) -> points, flash colour
RATINGS = [(0, 0xFF2020), (10, 0xFF9020), (20, 0xFFFF40), (30, 0x40FF40), (35, 0x40FFC0), (40, 0x40C0FF),
           (50, 0xC080FF)]
# table 10: mode * 3 + difficulty -> grading windows, widest first: getRank gives 3 below the
# third, 2 below the second, 1 below the first, else 0. What each mode grades:
#   mode 0: minus the ms its lane had been chosen when the note arrived (earlier is better)
#   mode 1: nothing (it grades by distance, Main.hitRanges)
#   mode 2: ms from the cue to the key; the first is also how long a cue stays open
#   mode 3: ms off the half-beat rhythm; the first is also how late an answer may come
WINDOWS = [(1, -60, -120), (1, -90, -180), (1, -120, -240),
           (250, 150, 80), (200, 120, 60), (160, 90, 45),
           (800, 550, 350), (700, 450, 300), (600, 400, 250),
           (300, 180, 100), (250, 150, 80), (200, 120, 60)]
# table 12: mode -> accuracy needed for 1..5 stars (percent: each note counts 3, a perfect hit
# scores 3, so all perfect is 100 and all good 66), the mode's colour
STARS = [(30, 50, 66, 85, 100, c) for c in (0x3060C0, 0xC03060, 0x30A060, 0xC08020)]


def tables():
    from res_art import OUTFIT_MASKS, ANIM_STEPS
    first = []
    for i, run in enumerate(DEFERRED):
        first.append(sum(len(r) for r in DEFERRED[:i]))
    return [
        ([4, 4, 3], [SCREENS.get(s, (0, c1(), 0)) for s in range(52)]),
        ([1], [(SLOTS.get(c, 0),) for c in range(33)]),
        ([1], [(v,) for v in first]),
        ([3], [(v,) for run in DEFERRED for v in run]),
        ([3, 3], [(s | e << 16, v) for s, e, v in EVENTS]),
        ([1], []),
        ([2], [(m,) for m in OUTFIT_MASKS]),
        ([1], []),
        ([2, 4], RATINGS),
        ([1], []),
        ([2, 2, 2], WINDOWS),
        ([1] * 7, ANIM_STEPS),
        ([2, 2, 2, 2, 2, 4], STARS),
    ]


def encode():
    out = bytearray(b'DB\x01')
    ts = tables()
    out.append(len(ts))
    for widths, rows in ts:
        out.append(len(widths))
        out += bytes(widths)
        out += struct.pack('>H', len(rows))
        for row in rows:
            for w, v in zip(widths, row):
                out += (v & ((1 << 8 * w) - 1)).to_bytes(w, 'big')
    assert len(out) <= 2531, len(out)
    return bytes(out)


def build(out_dir):
    with open(out_dir + '/db', 'wb') as f:
        f.write(encode())
