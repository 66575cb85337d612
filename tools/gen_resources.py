#!/usr/bin/env python3
"""Writes every resource the game loads into src/main/resources/: /resource0.pak, /lang.dat and
/t_<n>.mid. Art is blank (transparent PNGs), texts name their id, data is the plainest form its
reader accepts. Run: python3 tools/gen_resources.py"""
import os, struct, sys, zlib

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from gen_levels import build_levels

# Blank images Game loads from the pack: (name, width, height).
EXTRA_IMAGES = [("title.png", 240, 80), ("logo.png", 160, 60), ("loading_bar.png", 200, 25), ("menu_bg.png", 320, 240)]

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def png(w, h):
    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data) & 0xFFFFFFFF)
    rows = (b"\0" * (1 + 4 * w)) * h  # filter byte 0, then w transparent RGBA pixels
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


# spr_s60.dat (Sprite.loadSpriteHeader): a skipped byte, then 149 x {UTF sheet, s16 frame w, s16 frame h,
# s8 extra count}. All grids of 16x16 frames with no extras: the tile sheets get 256 frames (any tile id),
# all other entries 64 (more than the highest frame index the code draws; .lay values from 64 up are empty).
TILE_ENTRIES = {35, 36, 37, 38, 94, 95, 97, 99}
SPR = b"\0" + b"".join(utf("tiles.png" if i in TILE_ENTRIES else "frames.png") + struct.pack(">hhb", 16, 16, 0)
                       for i in range(149))

# The names in Sprite.fileNames: 64x64 sheets, and animation data for Sprite.readSpriteData.
SHEETS = ["fox", "commonEffects", "foxEffects", "frog", "frogEffects", "player0", "fireLight", "fireVentose",
          "thunderLight", "thunderVentose", "mount", "mountEffects", "NW", "NW_EFF", "TXS", "YXR", "SGB", "SGB_EFF",
          "JZY", "JZY_EFF", "JZY_att_eff", "Skeleton_throw", "Skeleton_weapon", "Skeleton_weff", "Skeleton", "crab",
          "crab_eff", "crossbowLight", "king", "king_magic1", "king_magic2", "JZY_WALK", "bee", "playerCG", "thin",
          "fatThinEFF", "fat", "taVentose", "player1", "mainMap", "daji", "daji_EFF_2", "daji_EFF", "dragonKing",
          "dragon_EFF2", "dragon_EFF1"]
BINS = ["foxMonster", "frogMonster", "playerSword", "playerWhip", "mount", "NW", "TXS", "YXR", "SGB", "JZY",
        "JZY_EFF", "Skeleton_throw", "Skeleton", "crab", "playerCrossbow", "King_Zhou", "JZY_walk", "bee", "playerCG",
        "thin", "fat", "taVentose", "swip", "Crossbow", "playerShadow", "playerCBowShadow", "mapaction", "daji",
        "daji_EFF", "dragonKing", "dragon_EFF", "King_Zhou_EFF"]

# .bin: type 3 (rect A and rect B per frame), 1 module (slot 0 = the group's first sheet, 0,0 32x48),
# 1 frame: rect A (-4,-40,36,-4) is the attack reach in front of the feet anchor, rect B (-12,-48,12,0)
# the body; one part draws module 0 above the feet. 32 animations (the code plays up to 24; level
# scripts may play any below 32), each 1 step of frame 0 held 8 ticks.
ANIMS = 32
BIN = (struct.pack(">BBH", 3, 0, 1) + struct.pack(">HHHBB", 0, 0, 0, 32, 48)
       + struct.pack(">H", 1) + struct.pack(">8bB", -4, -40, 36, -4, -12, -48, 12, 0, 1) + struct.pack(">hbbb", 0, 0, -16, -48)
       + struct.pack(">H", ANIMS) + struct.pack(">Bhb", 1, 0, 8) * ANIMS)

# Enemies.dat (MapObject.readMapData), read by BattleUnit by unit type and index.
# Unit types 0..26 (the assignSlots sets), each with indices 0..4 (all five alike):
#   0 player (shape A); 1..4 template types below 5 (shape C; 4 = staged attacker; 3 is also the unit a
#   broken object spawns, index 2); 5..11, 15..18, 20..26 regular enemies; 12 and 13 bosses; 14 the
#   chained boss (its anchor makes the heads); 19 its heads (index 0).
# typeCodes[type] = type (its assignSlots set).
# layoutShorts[type][index] = {life, power, experienceValue, walk speed px/tick, hitRecovery ms}
# layoutBytes[type][index]  = {critRange, width px, height px, sprite group (BattleUnit.unitGroups), shot kind}
#   group 0 = the player's sword group, 4 = the fox group; shot kind 0 = melee only.
# No 4-short records, 9 zero slot bytes, then 34 postures (pickPosture 0..33) x 12 frame sequences {0}.
BOSS = (300, 6, 100, 2, 600, 20, 48, 64, 4, 0)
UNITS = {0: (200, 10, 50, 3, 300, 20, 24, 48, 0, 0), 12: BOSS, 13: BOSS, 14: BOSS, 19: (80, 4, 30, 2, 600, 20, 32, 32, 4, 0)}
ENEMY = (30, 3, 10, 2, 400, 20, 24, 48, 4, 0)
ENEMIES = struct.pack(">bb", 0, 27)
for t in range(27):
    life, power, coins, speed, recovery, crit, w, h, group, shot = UNITS.get(t, ENEMY)
    ENEMIES += struct.pack(">b", t) + struct.pack(">3b5h2b", crit, w, h, life, power, coins, speed, recovery, group, shot) * 5
ENEMIES += struct.pack(">b9x", 34) + (struct.pack(">b", 12) + b"\x01\x00\0\0\0\0\0" * 12) * 34

# lang.dat (SceneObject.loadTexts): s32 count, count x UTF. Text n is "T<n>". Dialog texts (parsed by
# GameScreen.advanceDialog: "$", speaker digit, side, text) are the tutorial dialogs 268-272 and 179-228
# for level scripts (opcode 11). 163 is the help text with the key-name placeholders Sprite.initLabels
# fills, one per line.
DIALOGS = set(range(179, 229)) | set(range(268, 273))


def text(i):
    if i in DIALOGS:
        return "$0NT%d" % i
    if i == 163:
        return "T163\n" + "\n".join("%" + k for k in "FMJBLDQW")
    return "T%d" % i


LANG = struct.pack(">i", 354) + b"".join(utf(text(i)) for i in range(354))  # 313 + level 40 = 353

# t_<n>.mid: format 0, one track, one soft note then a rest; n = 0..12 (levels use 1-3, 5, 7, 8; scripts 9;
# intro 12; the rest for the screens Game may score).
TRACK = b"\x00\x90\x3c\x28\x60\x80\x3c\x00\x82\x20\xff\x2f\x00"
MIDI = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(TRACK)) + TRACK


def main():
    entries = {"spr_s60.dat": SPR, "Enemies.dat": ENEMIES, "frames.png": png(256, 64), "tiles.png": png(256, 256),
               "icond.png": png(160, 48), "cg_3_0.png": png(8, 8)}
    for name in SHEETS:
        entries[name + ".png"] = png(64, 64)
    for name in BINS:
        entries[name + ".bin"] = BIN
    for name in ["cg_0_2"] + ["cg_1_%d" % i for i in range(5)]:
        entries[name + ".png"] = png(320, 240)
    for i in range(1, 6):
        entries["cg_%d.png" % i] = png(320, 48)
    for name, w, h in EXTRA_IMAGES:
        entries[name] = png(w, h)
    entries.update(build_levels())
    # resource0.pak (IntroCanvas.loadResourcePak): s16 index size, s16 count, count x {UTF name,
    # s64 offset from the end of the index, s32 length}, then the data; equal contents are stored once.
    index, data, where = b"", b"", {}
    for name, blob in entries.items():
        if blob not in where:
            where[blob] = len(data)
            data += blob
        index += utf(name) + struct.pack(">qi", where[blob], len(blob))
    files = {"resource0.pak": struct.pack(">hh", 4 + len(index), len(entries)) + index + data, "lang.dat": LANG}
    for n in range(13):
        files["t_%d.mid" % n] = MIDI
    os.makedirs(OUT, exist_ok=True)
    for name, blob in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(blob)


if __name__ == "__main__":
    main()
