#!/usr/bin/env python3
"""Writes the game's jar resources (i, l, b0, p, g0..g8, s) into src/main/resources/.

Standard library only.  Everything comes from the readable tables below; rerun with
    python3 tools/genres.py            (from the repository root, or anywhere)
Layouts follow the reading code: run() for "i", loadStrings for "l", loadIntBlock for "b0",
loadFrameGroup/decodeFrames for "p" and "g<n>", loadSounds for "s".
"""
import os
import struct
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "src", "main", "resources")

# ---------------------------------------------------------------------------------------------
# Limits taken from the code (checked at the end)
# ---------------------------------------------------------------------------------------------
N_BYTES, N_SHORTS, N_INTS = 3902, 4324, 85        # "i" (P4 run)
N_STRINGS = 250                                    # String[250]
N_FRAMES = 1387                                    # frames / frameOps (P1)
BUFFER = 1277890                                   # bufferA / bufferB (P1)
N_SPRITES = 1327                                   # commandTable[1345 + id], id < 1327
N_SOUNDS = 27                                      # types at 3875 + s, sizes at ints 58 + s
MENU_AREA = (2701, 2828)                           # menu objects; offsets at 2828 + menu
MAX_MENU_ITEMS = 8                                 # P5 menuItems

# ---------------------------------------------------------------------------------------------
# Strings ("l").  Groups: 0 = loaded at start, 1 = intro + sound question (freed after the
# intro), 2 = menus and play.  A group is a contiguous index range.
# ---------------------------------------------------------------------------------------------
GROUP_STARTS = [0, 170, 172, 250]   # group g = [GROUP_STARTS[g], GROUP_STARTS[g+1])

HELP_TITLES = ["Goal", "Controls", "Tiles", "Modes", "Trophies", "Tips"]
HELP_BODIES = [
    "Turn the tiles to link pipes and score points.",
    "Tap a tile to turn it. Keys: arrows move, fire turns.",
    "Each tile kind has its own colour. Fixed tiles do not turn.",
    "Levels: reach the target score. Classic modes: play against the clock.",
    "Play well to earn trophies. See them in the Trophies menu.",
    "Long chains give combos. Combos give more points.",
]
MODE_NAMES = {181: "Levels", 182: "New levels", 183: "Continue levels", 184: "More modes",
              185: "Tutorial", 186: "Arcade", 187: "Classic", 188: "Puzzle", 189: "Blitz",
              190: "Relax"}
TROPHY_IDS = [1] + list(range(4, 22)) + [34, 35, 36] + list(range(39, 50))   # 33, card order

STRINGS = {
    1: "Menu", 2: "Yes", 3: "No", 4: "%1?", 5: "Select", 6: "Back", 7: "Sound", 8: "Exit",
    9: "Back", 10: "Resume", 11: "Quit game", 12: "Options", 13: "Play", 14: "Exit",
    15: "Vibration", 16: "Volume", 17: "Help", 18: "Continue", 19: "Loading", 20: "Rankings",
    21: "Trophies", 22: "OK", 23: "Tutorial", 24: "Data", 25: "New record!",
    26: "Reset rankings", 27: "Best scores", 28: ",", 29: "Volume", 30: "Skip tutorial",
    31: "About", 32: "Credits", 45: "Nothing here yet.", 46: "About", 47: "Paused",
    48: "Version 1.0", 49: "A puzzle game about turning tiles.", 50: "Your trophies.",
    53: "Reach the target score to pass each level.", 54: "More ways to play.",
    55: "Score as much as you can in time.", 56: "Clear the board with few moves.",
    57: "A fast game with little time.", 58: "No rush. Play at your own pace.",
    60: "ON", 61: "OFF", 62: "OK", 64: "\nBronze\n", 65: "\nSilver\n", 66: "\nGold\n", 67: "\nPlatinum\n",
    170: "Skip", 171: "Enable sound",
    180: "Data", 192: "Play", 193: "Info", 195: "Level",
    199: "No moves left", 200: "All drained", 201: "Cascade!", 202: "Combo!",
    203: "Game over", 204: "Game over at level %1", 205: "Game over", 206: "Special tile!",
    207: "Well done", 208: "Tap the button for a boost", 209: "Bonus", 210: "Time up",
    211: "Level %1", 212: "All levels done!", 213: "3", 214: "2", 215: "1", 216: "Go!",
    217: "Welcome to the tutorial.", 218: "Tap a tile to turn it.",
    219: "Link tiles to make a chain.", 220: "A chain scores points.",
    221: "Fixed tiles do not turn.", 222: "Link the lit tiles.",
    223: "Your score shows here.", 224: "Good.", 225: "Try this tile.", 226: "Now this one.",
    227: "Well done!", 228: "Long chains give combos.", 229: "Tap pause for the menu.",
    230: "Tutorial done!",
    231: "Classic: score in time", 232: "Puzzle: clear the board", 233: "Blitz: be quick",
    234: "Relax: no hurry", 235: "Arcade: go on and on", 236: "Levels: reach the target",
    238: "Results\n", 239: "Accuracy: %1%\n", 240: "Best cascade: %1\n",
    241: "Tiles cleared: %1\n", 242: "Score: %1\n", 243: "Drops drained: %1\n",
    244: "Classic game resumed", 245: "Puzzle game resumed", 246: "Blitz game resumed",
    247: "Relax game resumed", 248: "Back at level %1", 249: "Back to level %1",
}
for _k in range(6):
    STRINGS[33 + _k] = HELP_TITLES[_k]
    STRINGS[39 + _k] = HELP_BODIES[_k]
STRINGS.update(MODE_NAMES)
for _t in range(1, 50):          # trophy t: description at 68 + t, title at 118 + t
    STRINGS[68 + _t] = "Trophy %d: play well to earn it." % _t
    STRINGS[118 + _t] = "\x131:Trophy %d" % _t     # a 3-character font tag that the card drops
FILLER = "-"                      # indexes the code never shows

# ---------------------------------------------------------------------------------------------
# Commands: record c at 2852 + 4c = (action, target, visibility, label / function code).
# action 1 = open menu target, 2 = command by id, 3 = function code (= label index),
# 4 = toggle flagBytes[target], 5 = volume slider.  For actions 2 and 3, target 1 = ask first
# (prompt strings[4] with %1 = label).  visibility 2 = hidden.
# ---------------------------------------------------------------------------------------------
COMMANDS = {
    0: (3, 0, 2, 18),      # Continue saved game (shown by checkSaveVersion/finishGame)
    1: (1, 17, 0, 13),     # Play -> menu 17
    2: (1, 1, 0, 12),      # Options -> menu 1
    3: (4, 15, 0, 23),     # Tutorial on/off (flag 15)
    4: (2, 1, 0, 14),      # Exit (asks)
    5: (1, 4, 0, 20),      # Rankings -> menu 4
    6: (2, 1, 0, 26),      # Reset rankings (asks)
    7: (4, 0, 0, 7),       # Sound on/off (flag 0)
    8: (2, 1, 0, 171),     # start-up sound question (asks)
    9: (4, 1, 0, 15),      # Vibration on/off (flag 1)
    10: (2, 0, 0, 10),     # Resume
    11: (3, 1, 0, 11),     # Quit game (asks)
    12: (2, 0, 0, 6),      # Back
    13: (2, 0, 0, 2),      # Yes
    14: (2, 0, 0, 3),      # No
    15: (3, 0, 2, 30),     # Skip tutorial (function 30); shown by the tutorial
    16: (1, 5, 0, 17),     # Help -> menu 5
    17: (1, 6, 0, 31),     # About -> menu 6
    18: (1, 7, 0, 33), 19: (1, 8, 0, 34), 20: (1, 9, 0, 35),      # help pages -> menus 7..12
    21: (1, 10, 0, 36), 22: (1, 11, 0, 37), 23: (1, 12, 0, 38),
    24: (3, 0, 2, 186),    # hidden by the code
    25: (3, 0, 2, 186),    # hidden by the code
    26: (5, 0, 0, 29),     # Volume slider
    27: (1, 16, 0, 21),    # Trophies -> menu 16
    28: (1, 15, 0, 24),    # Data -> menu 15
    29: (3, 0, 0, 181),    # Levels (no saved stage)
    30: (3, 0, 2, 183),    # Continue levels (saved stage)
    31: (3, 0, 2, 182),    # New levels (saved stage)
    32: (3, 0, 2, 181),    # toggled with 30/31; in no menu
    33: (1, 19, 0, 184),   # More modes -> menu 19
    34: (3, 0, 0, 185),    # Tutorial
    35: (3, 0, 0, 186), 36: (3, 0, 0, 187), 37: (3, 0, 0, 188),
    38: (3, 0, 0, 189), 39: (3, 0, 0, 190),
    40: (1, 20, 0, 187), 41: (1, 21, 0, 188), 42: (1, 22, 0, 189), 43: (1, 23, 0, 181),
}
N_COMMANDS = 44             # 2852 + 4*44 = 3028, where the glyph-image bases start

# Menus: id -> ("list", title, [command ids]) or ("text", title, source, index).
# text source 1 = strings[index], 2 = exportRankings(index), 3 = getDynamicLabel(index).
MENUS = {
    0: ("list", 1, [0, 1, 34, 2, 16, 5, 27, 4]),
    1: ("list", 12, [7, 9, 26, 3, 28]),
    2: ("list", 47, [10, 15, 2, 11]),
    3: ("text", 32, 1, 45),
    4: ("list", 20, [40, 41, 42, 43]),
    5: ("list", 17, [18, 19, 20, 21, 22, 23, 17]),
    6: ("text", 46, 1, 49),               # + "\n\n" + strings[48]
    7: ("text", 33, 3, 7), 8: ("text", 34, 3, 8), 9: ("text", 35, 3, 9),
    10: ("text", 36, 3, 10), 11: ("text", 37, 3, 11), 12: ("text", 38, 3, 12),
    13: ("text", 193, 3, 13), 14: ("text", 193, 3, 14),
    15: ("list", 180, [6, 12]),
    16: ("text", 21, 1, 50),
    17: ("list", 192, [29, 30, 31, 33, 39]),
    18: ("text", 193, 1, 45),
    19: ("list", 184, [35, 36, 37, 38]),
    20: ("text", 187, 3, 20), 21: ("text", 188, 3, 21),
    22: ("text", 189, 3, 22), 23: ("text", 181, 3, 23),
}
N_MENUS = 24

# Key aliases (key index = key code + 10): 131076 -> [4..5], 131078 -> [6..7], 131080 -> [8..9]
KEY_ALIASES = {4: 7, 5: 62,     # left, '4' (scrollRight: previous card)
               6: 6, 7: 64,     # right, '6' (scrollLeft: next card)
               8: 3, 9: 2}      # right soft key, clear

# ---------------------------------------------------------------------------------------------
# Sounds ("s"): type 1 = MIDI, 3 = WAV; cache slot 0 or 1.  4 and 5 are the menu/game music.
# All are MIDI: loadSounds turns every WAV into a prefetched Player at once (25 of them would
# hold audio lines for nothing); MIDI stays raw bytes until played.  Set (3, 1) for a WAV.
# ---------------------------------------------------------------------------------------------
SOUND_FIRST = 0
SOUNDS = [(1, 0) if s in (4, 5) else (1, 1) for s in range(N_SOUNDS)]   # (type, slot)


def silent_midi():
    track = bytes([0x00, 0xFF, 0x51, 0x03, 0x07, 0xA1, 0x20,     # tempo 500000 us/beat
                   0x00, 0xC0, 0x00,                              # program change
                   0x81, 0x40, 0xFF, 0x2F, 0x00])                 # 192 ticks (1 s), end
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) +
            b"MTrk" + struct.pack(">I", len(track)) + track)


def silent_wav(samples=800, rate=8000):
    data = bytes([0x80]) * samples
    fmt = struct.pack("<HHIIHH", 1, 1, rate, rate, 1, 8)
    body = b"WAVE" + b"fmt " + struct.pack("<I", len(fmt)) + fmt + \
        b"data" + struct.pack("<I", len(data)) + data
    return b"RIFF" + struct.pack("<I", len(body)) + body


# ---------------------------------------------------------------------------------------------
# Fonts: bitmap fonts 3..7 share one glyph set in a 12x16 cell. Each glyph is a blank
# placeholder: a flat block its advance wide (less a 2 px gap) and the font's height; the
# space is empty.
# ---------------------------------------------------------------------------------------------
FONT_CHARS = [chr(c) for c in range(32, 127)]     # glyph 0 = space (unknown chars map to it)
FONT_ADVANCE, FONT_HEIGHT = 12, 16
FONT_FIRST_SPRITE = 500                            # glyph sprites 500..594 (unused ids)

# ---------------------------------------------------------------------------------------------
# Frames.  Every placeholder is a flat colour in indexed mode with a 2-entry palette
# (entry 0 transparent, entry 1 the colour).  Frames that sprites use get the 7 transform ops
# (each op makes the next frame slot), so drawSprite works with any transform.
# name: (width, height, RGB, style)  style: fill | outline
# ---------------------------------------------------------------------------------------------
FRAMES = {
    "generic": (32, 32, 0xC040C0, "fill"),
    "box": (13, 13, 0x603010, "fill"),          # sprites 1..9: button frame pieces
    "boxf": (13, 13, 0xF0C020, "fill"),         # sprites 10..17: focused button pieces
    "ball": (36, 36, 0xF08020, "fill"),         # 28
    "ballpart": (16, 16, 0xFFFFFF, "fill"),     # 29, 30
    "shadow": (24, 10, 0x204060, "fill"),       # 31
    "face": (16, 16, 0x202020, "fill"),         # 1046..1050
    "star": (8, 8, 0xFFFF80, "fill"),           # 32..34
    "overlay": (48, 48, 0x80C0FF, "outline"),   # 35
    "drop": (20, 20, 0x40A0FF, "fill"),         # 36..41 (item bar slots 21 px)
    "button": (100, 50, 0x30A030, "fill"),      # 42..48 turn/jump buttons: hit box x-50..x+50, y..y+50
    "pause": (50, 50, 0xA0A0A0, "fill"),        # 49: hit box 50x50 left of / above its point
    "corner": (40, 40, 0xE04040, "fill"),       # 70, 71 skip / hint button: hit box +-20
    "logo": (120, 40, 0xFFD000, "fill"),        # 72
    "deco": (48, 48, 0x60E0E0, "fill"),         # 73
    "trophy": (40, 40, 0xFFC000, "fill"),       # 74..77
    "trophyoff": (40, 40, 0x808080, "fill"),    # 78
    "arrow": (24, 24, 0xFFFFFF, "fill"),        # 79..82
    "faller": (32, 32, 0xFFFFFF, "fill"),       # 83..85 intro
    "cell": (70, 70, 0x2050A0, "outline"),      # 1051..1056 cell backgrounds (portrait)
    "cellp": (70, 70, 0x103060, "fill"),        # 1055 plain cell
    "cellL": (58, 58, 0x2050A0, "outline"),     # +78: landscape
    "cellpL": (58, 58, 0x103060, "fill"),
    "cursor": (70, 70, 0xFFFFFF, "outline"),    # 1208
    "particle": (12, 12, 0xFFFF00, "fill"),     # 1207..1254
    "placeholder": (8, 8, 0x808080, "fill"),    # g1, g2 (no sprite uses them)
}
TILE_COLOURS = [0xE03030, 0x30C030, 0x3060E0, 0xE0E030, 0xC030C0, 0x30C0C0]
TILE_SPRITE, TILE_SPRITE_L = 1060, 1060 + 78       # tile kind k: 1060+k portrait, +78 landscape
for _k, _c in enumerate(TILE_COLOURS):
    FRAMES["tile%d" % _k] = (70, 70, _c, "fill")
    FRAMES["tileL%d" % _k] = (58, 58, _c, "fill")

# Theme groups 3..8: (group, first sprite id, colour).  Within a group:
# +0,+1,+8,+9 side strips (A/B), +2,+10 edge (D), +3 scenery, +4,+11 tile decoration (C),
# +5..+7 decor (E/F/G); g3 puts C at +7 and G/F/E at +4..+6.
THEMES = [(3, 1255, 0x406080), (4, 1267, 0x608040), (5, 1279, 0x806040),
          (6, 1291, 0x604080), (7, 1303, 0x408060), (8, 1315, 0x805050)]
THEME_FRAMES = {"strip": (24, 128, "fill"), "edge": (32, 32, "fill"),
                "scenery": (96, 48, "fill"), "decoC": (48, 48, "outline"),
                "decor": (24, 24, "fill")}


def theme_part(group, off):
    if off in (0, 1, 8, 9):
        return "strip"
    if off in (2, 10):
        return "edge"
    if off == 3:
        return "scenery"
    if off == 11 or (off == 4 and group != 3) or (off == 7 and group == 3):
        return "decoC"
    return "decor"


def sprite_frames_g0():
    """sprite id -> frame name for group 0 (all sprites outside the theme groups)."""
    m = {}
    for i in range(1, 10):
        m[i] = "box"
    for i in range(10, 18):
        m[i] = "boxf"
    m.update({28: "ball", 29: "ballpart", 30: "ballpart", 31: "shadow",
              32: "star", 33: "star", 34: "star", 35: "overlay", 49: "pause",
              70: "corner", 71: "corner", 72: "logo", 73: "deco", 78: "trophyoff"})
    for i in range(36, 42):
        m[i] = "drop"
    for i in range(42, 49):
        m[i] = "button"
    for i in range(74, 78):
        m[i] = "trophy"
    for i in range(79, 83):
        m[i] = "arrow"
    for i in range(83, 86):
        m[i] = "faller"
    for i in range(1046, 1051):
        m[i] = "face"
    for i in range(1051, 1057):
        m[i] = "cellp" if i == 1055 else "cell"
        m[i + 78] = "cellpL" if i == 1055 else "cellL"
    for k in range(len(TILE_COLOURS)):
        m[TILE_SPRITE + k] = "tile%d" % k
        m[TILE_SPRITE_L + k] = "tileL%d" % k
    for i in range(1207, 1255):
        m[i] = "particle"
    m[1208] = "cursor"
    return m


# ---------------------------------------------------------------------------------------------
# "b0" int tables
# ---------------------------------------------------------------------------------------------
def b0_tables():
    t = {}
    # 0: default rankings, 4 tables of 10 descending scores ([0..9] table 3, then 0, 1, 2)
    t[0] = [(10 - r) * 100 for _ in range(4) for r in range(10)]
    # 160: 19 ints (imageIds / unused): valid sprite ids
    t[160] = [35] * 19
    # 236: 108 (sprite id, draw flags) pairs, index kind*18 + variant*3 + step
    t[236] = []
    for f in range(108):
        t[236] += [TILE_SPRITE + (f // 18) % len(TILE_COLOURS), 0]
    # 1100: tutorial board: [0] = the first tile to turn (activeTile), then for cells 5..24
    # (kind, variant, highlighted): the cells of the first tutorial path (cannon 1 -> 27).
    # Kinds open sides (facing f): 0 {f, f+3}, 1 {f, f+2, f+3, f+5}, 2 {f, f+2}, 3 {f} (source or
    # sink), 4 {f, f+2, f+4}; a tap turns facing one step down.
    cells = {c: (0, 0, 0) for c in range(5, 25)}
    cells.update({6: (0, 0, 1), 11: (2, 0, 1), 12: (2, 4, 1), 17: (0, 0, 1), 22: (0, 0, 1),  # path 1
                  8: (2, 0, 0), 9: (2, 4, 0), 10: (2, 1, 0),                                  # path 2
                  16: (0, 1, 0), 13: (2, 4, 0), 18: (0, 2, 0)})                                # later
    lay = [12]
    for c in range(5, 25):
        lay += list(cells[c])
    t[1100] = lay
    # 1344: tutorial refills, 5 columns x 20 (kind, variant); each emptied cell of a column takes
    # the next unused pair, lowest empty cell first.
    refills = {0: [(2, 1)], 1: [(2, 5), (0, 0), (0, 0), (0, 0), (2, 0)],
               2: [(2, 1), (3, 5), (3, 4), (2, 0), (2, 4)], 3: [(0, 0), (0, 0), (2, 0)],
               4: [(0, 0), (1, 0), (0, 1), (2, 3)]}
    t[1344] = []
    for col in range(5):
        pairs = refills[col] + [(0, 0)] * (20 - len(refills[col]))
        for kind, variant in pairs:
            t[1344] += [kind, variant]
    # 2144: 40 ascending score thresholds (level mode)
    t[2144] = [20 * (k + 1) * (k + 2) // 2 for k in range(40)]
    # 2304: the 33 trophy ids in card order
    t[2304] = TROPHY_IDS
    return t


B0_SIZES = {0: 160, 160: 76, 236: 864, 1100: 244, 1344: 800, 2144: 160, 2304: 132}


# ---------------------------------------------------------------------------------------------
# Writers
# ---------------------------------------------------------------------------------------------
def rgb565(c):
    r, g, b = (c >> 16) & 255, (c >> 8) & 255, c & 255
    v = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3)
    return v - 65536 if v >= 32768 else v


def build():
    strings = [STRINGS.get(i, FILLER) for i in range(N_STRINGS)]
    bytes_ = bytearray(N_BYTES)
    shorts = [0] * N_SHORTS
    ints = [0] * N_INTS

    # --- key aliases
    for k, v in KEY_ALIASES.items():
        shorts[k] = v

    # --- strings "l"
    lfile = bytearray()
    for g in range(3):
        ints[g] = len(lfile)
        for i in range(GROUP_STARTS[g], GROUP_STARTS[g + 1]):
            enc = strings[i].encode("utf-8")      # plain ASCII: modified UTF-8 is the same
            lfile += struct.pack(">H", len(enc)) + enc
    ints[3] = len(lfile)
    for g in range(4):
        shorts[1330 + g] = GROUP_STARTS[g]

    # --- palettes and frames
    palettes = [0]                      # palette index -> colour (index 0 = glyph white)
    palettes[0] = 0xFFFFFF

    def pal(c):
        if c not in palettes:
            palettes.append(c)
        return palettes.index(c)

    def frame_bytes(w, h, colour, style, ops):
        px = bytearray(w * h)
        for y in range(h):
            for x in range(w):
                if style == "fill" or x < 2 or y < 2 or x >= w - 2 or y >= h - 2:
                    px[y * w + x] = 1
        return (struct.pack(">HHB", w, h, pal(colour)) + bytes(px) +
                bytes([len(ops)]) + bytes(ops))

    glyphs = FONT_CHARS

    def glyph_bytes(ch):
        w, h = FONT_ADVANCE, FONT_HEIGHT
        px = bytearray(w * h)
        if ch != " ":
            for y in range(h):
                for x in range(w - 2):
                    px[y * w + x] = 1
        return struct.pack(">HHB", w, h, 0) + bytes(px) + b"\x00"

    OPS = [1, 2, 3, 4, 5, 6, 7]
    sprite_frame = {}
    group_data = {}
    group_first = {}
    slot = 0
    frame_sizes = []

    # group 0: glyphs, then every sprite frame (with ops)
    group_first[0] = slot
    data = bytearray()
    for gi, ch in enumerate(glyphs):
        data += glyph_bytes(ch)
        sprite_frame[FONT_FIRST_SPRITE + gi] = slot
        frame_sizes.append(FONT_ADVANCE * FONT_HEIGHT)
        slot += 1
    g0map = sprite_frames_g0()
    names = ["generic"] + sorted(set(g0map.values()) - {"generic"})
    name_slot = {}
    for n in names:
        w, h, c, st = FRAMES[n]
        data += frame_bytes(w, h, c, st, OPS)
        name_slot[n] = slot
        frame_sizes.append(w * h)
        slot += 1 + len(OPS)
    group_data[0] = data
    for sid in range(N_SPRITES):
        if sid not in sprite_frame:
            sprite_frame[sid] = name_slot[g0map.get(sid, "generic")]

    # groups 1, 2: one placeholder frame each
    for g in (1, 2):
        group_first[g] = slot
        w, h, c, st = FRAMES["placeholder"]
        group_data[g] = frame_bytes(w, h, c, st, [])
        frame_sizes.append(w * h)
        slot += 1

    # groups 3..8: theme frames
    for g, first, colour in THEMES:
        group_first[g] = slot
        data = bytearray()
        part_slot = {}
        for part, (w, h, st) in THEME_FRAMES.items():
            data += frame_bytes(w, h, colour + 0x202020 * (len(part_slot) % 3), st, OPS)
            part_slot[part] = slot
            frame_sizes.append(w * h)
            slot += 1 + len(OPS)
        group_data[g] = data
        for off in range(12):
            sprite_frame[first + off] = part_slot[theme_part(g, off)]
    group_first[9] = slot                      # commandTable[1344]: end of group 8

    for g in range(10):
        shorts[1335 + g] = group_first[g]
    for sid in range(N_SPRITES):
        shorts[1345 + sid] = sprite_frame[sid]

    # --- bitmap fonts 3..7 (one shared glyph set)
    n = len(FONT_CHARS)
    for f in range(5):
        base = f * n
        shorts[16 + f] = base          # advance widths
        shorts[22 + f] = base          # x offsets
        shorts[28 + f] = base          # y offsets
        shorts[34 + f] = base          # glyph char list start
        shorts[3028 + f] = base        # glyph image list
        for k, ch in enumerate(FONT_CHARS):
            shorts[40 + base + k] = ord(ch)
            shorts[3034 + base + k] = FONT_FIRST_SPRITE + k + 1
            bytes_[base + k] = FONT_ADVANCE
            bytes_[1290 + base + k] = 0
            bytes_[2580 + base + k] = 0
        bytes_[3870 + f] = FONT_HEIGHT
    shorts[39] = 5 * n                 # end of font 7's list

    # --- sounds
    sfile = bytearray()
    shorts[2672] = N_SOUNDS
    shorts[2673] = SOUND_FIRST
    for s, (typ, cache) in enumerate(SOUNDS):
        blob = silent_midi() if typ == 1 else silent_wav()
        bytes_[3875 + s] = typ
        shorts[2674 + s] = cache
        ints[4 + s] = len(sfile)
        ints[58 + s] = len(blob)
        sfile += blob

    # --- menus
    area = []
    seen = {}
    for m in range(N_MENUS):
        d = MENUS[m]
        if d[0] == "list":
            obj = [0, d[1], len(d[2])] + list(d[2])
        else:
            obj = [1, d[1], d[2], d[3]]
        key = tuple(obj)
        if key not in seen:
            seen[key] = len(area)
            area += obj
        shorts[2828 + m] = seen[key]
    assert MENU_AREA[0] + len(area) <= MENU_AREA[1], "menu objects overflow 2701..2827"
    for i, v in enumerate(area):
        shorts[MENU_AREA[0] + i] = v
    for c in range(N_COMMANDS):
        for j, v in enumerate(COMMANDS[c]):
            shorts[2852 + 4 * c + j] = v

    # --- b0
    b0 = bytearray()
    for off, vals in sorted(b0_tables().items()):
        assert len(b0) == off and len(vals) * 4 == B0_SIZES[off], (off, len(vals))
        b0 += struct.pack(">%di" % len(vals), *vals)

    # --- checks against the code's limits
    assert len(palettes) <= 255
    assert group_first[9] <= N_FRAMES, group_first[9]
    assert max(frame_sizes) * 2 + 4096 < BUFFER
    for m, d in MENUS.items():
        if d[0] == "list":
            vis = [c for c in d[2] if COMMANDS[c][2] != 2 or c in (0, 15, 30, 31, 32)]
            assert len(vis) <= MAX_MENU_ITEMS, m
            for c in d[2]:
                a, t, _, lab = COMMANDS[c]
                assert 0 <= lab < N_STRINGS
                if a == 1:
                    assert t in MENUS
    for c, (a, t, _, lab) in COMMANDS.items():
        if a in (2, 3) and t == 1:
            assert "%1" in strings[4]
        if a == 3 and c == 11:
            assert lab not in (18, 30, 181, 182, 183, 185, 186, 187, 188, 189, 190)
    assert all(-32768 <= v < 32768 for v in shorts)

    ifile = bytes(bytes_) + struct.pack(">%dh" % N_SHORTS, *shorts) + \
        struct.pack(">%di" % N_INTS, *ints)
    assert len(ifile) == 12890

    pfile = bytearray([len(palettes)])
    for c in palettes:
        pfile += bytes([2]) + struct.pack(">h", rgb565(c))

    files = {"i": ifile, "l": bytes(lfile), "b0": bytes(b0), "p": bytes(pfile), "s": bytes(sfile)}
    for g in range(9):
        files["g%d" % g] = bytes(group_data[g])
    return files


def main():
    os.makedirs(OUT, exist_ok=True)
    files = build()
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), "wb") as fh:
            fh.write(data)
        print("%-3s %7d bytes" % (name, len(data)))
    return 0


if __name__ == "__main__":
    sys.exit(main())
