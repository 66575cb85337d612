"""Level files for /resource0.pak: level<i>.dat (GameScreen.readLevel, SceneObject's record
parser) and level<i>.lay (GameScreen.loadLayerGrid), i = 0..40. Each level is the plainest playable
one: 60x15 tiles with ground (tile 0, the only tile; -1 empty), the player's start, one enemy wave, the
opening script and win zones. build_levels() returns {pack entry name: bytes}.

Events: 0 opening: below level 9 a dialog (opcode 11) that runs once the start has locked input,
from 9 on (no lock) it releases 1 at once; 1 unlock (meta 1: input back, HUD shown); 2 middle zone:
the wave and the level's extras; 3 win zone: meta 4, whose route table follows the player's half
of the world (right end forward, left end reverse), so levels 8+ start on either side; level 36
ends the game; 4 the second tutorial lesson or the story choice's outcome (meta 1: the choice
leaves input locked). Levels 0 and 1 are story scenes without a player (Sprite.loadLevelSprites
loads the player's and the HUD's sprites from level 2 on): the opening also pans the camera to the
middle (opcode 6), which lets the level paint; the dialog's close (1) drops level 0's label, whose
expiry wins the level, and opens level 1's message box, whose close releases 3.
Route 0..36: 0-19 forward; 18-14, 12 (left end, up high), 29 reverse; 20-25 forward; 28-26, 8, 30,
39, 32, 33 reverse; 34, 40, 32, 39, 30, 8, 26, 35 forward; 36.
Text ids the scripts use: 179+n (n = 0..8), the opening dialog of level n (dialog syntax);
100, the message box (opcode 13) of level 1; 101, the label that ends level 0. The choice box
shows 292..297 (the choice object's life) + 298, fixed in MapObject.
Unit types (Enemies.dat, index 0): 5 regular enemy; bosses 13 (level 6), 12 (level 16) and
CHAIN_BOSS (level 36: the anchor of the chained boss, which makes the type-19 heads).
Drop kinds: 1 and 2 items (level 2), 40 mount (level 4), 41 label (level 0)."""
import struct

COLS, ROWS, T = 60, 15, 16
W, H = COLS * T, ROWS * T
ENEMY, CHAIN_BOSS = 5, 14
OPEN, UNLOCK, MID, WIN, EXTRA = range(5)

# What each level adds to the plain one.
BOSS = {6: 13, 16: 12, 36: CHAIN_BOSS}
CHOICE = {10: (23, 1), 11: (23, 2), 18: (24, 3), 24: (20, 4), 27: (20, 5), 31: (9, 6)}  # (trigger, life)
DROPS = {0: [(41, 101)], 2: [(1, 0), (2, 0)], 4: [(40, 0)]}  # (kind, param)
MID_ROWS = {7: [(17, -1)]}  # shop
TUTOR = {3: (0, 1), 5: (2,)}  # lessons (opcode 15); levels 3 and 5 load the tutorial sprites
GIVE = {3: (17, 18, 16)}  # opcode 16 before the lessons: a still enemy by the start shoots weapons 1, 2 and the treasure into the player
HIGH = {12: 8}  # top ground row; meta 4 in level 12 takes the reverse table's other branch above half height


def b(*v):  # s8 or u8 values
    return bytes(x & 255 for x in v)


def seq(v):  # SceneObject.readBytes: u8 length, then the bytes
    return struct.pack(">B", len(v)) + b(*v)


def trigger(x, y, shape, kind, body, res=-1, geo=b""):  # tag 0
    return struct.pack(">iiBbb", x, y, shape << 4 | kind, res, -1) + geo + body


def zone(x0, x1, res):  # shape 1, kind 2: runs when the player is inside x0..x1, at any height
    return trigger((x0 + x1) // 2, 0, 1, 2, b"\0\0", res, struct.pack(">ii", x1 - x0, H))


def dormant(kind, body, x=W // 2, res=-1, y=48):  # shape 3: runs only when an event queues it
    return trigger(x, y, 3, kind, body, res)


def template(unit, count, side, drops=()):  # tag 1: s16 enemy<<12|index<<8|type, u8 side<<6|count
    return struct.pack(">hB", 0x1000 | unit, side << 6 | count) + seq(drops) + seq(())


def event(rows=(), enter=(), exits=()):  # tag 2: counter 1
    return b(1) + seq(enter) + seq(exits) + b(len(rows)) + b"".join(
        b((r[0] << 3) | (len(r) - 1), *r[1:]) for r in rows)


def level(n):
    two = n >= 8 and n != 20  # addStartPoint: left half forward, right half reverse
    top = HIGH.get(n, 0)  # tile 0 in rows 0..top of every column; a column is listed top row first
    grid = b(*[0 if ROWS - 1 - j <= top else -1 for j in range(ROWS)]) * COLS
    drops = DROPS.get(n, [])
    start = lambda x: trigger(x, (top + 1) * T, 0, 1, b(1, 0))  # kind 1 conditional 0x00: the player
    story = n < 2
    trig = [trigger(0, 0, 0, 2, b"\0\0", OPEN)] + [start(160)] * (not story) + [start(W - 160)] * two
    mid = len(trig)
    trig += [zone(W // 2 - 32, W // 2 + 32, MID), zone(W - 80, W + 160, WIN)] + [zone(0, 80, WIN)] * two
    wave = len(trig)
    if top:  # kind 3: the wave appears at the trigger, up on the high ground (kind 1 enters at sectorIndex 0)
        trig.append(dormant(3, b(0), y=(top + 2) * T))
    else:  # kind 1, one row of templates: the wave enters at the edge of the view
        trig.append(dormant(1, b(0, 1) + seq((0, 1) if n in BOSS else (0,))))
    if drops:
        trig.append(dormant(0, b(-1) + struct.pack(">h", 0) + seq(range(len(drops)))))
    if n in CHOICE:
        k, life = CHOICE[n]
        trig.append(trigger(W // 2 + 96, T, 0, 0, b(6) + struct.pack(">h", life) + seq(())))
        assert len(trig) <= k
        trig += [dormant(2, b"\0\0")] * (k - len(trig)) + [dormant(2, b"\0\0", res=EXTRA)]
    give, giver = GIVE.get(n, ()), len(trig)
    trig += [trigger(208, (top + 1) * T, 0, 3, b(1 + (n in BOSS)))] * bool(give)  # kind 3 at load: the giver (team 1)
    tpl = template(ENEMY, 2, 2, (0,) if n == 2 else ()) + (template(BOSS[n], 1, 1) if n in BOSS else b"") + template(ENEMY, 1, 0) * bool(give)
    lessons = TUTOR.get(n, ())
    unlock = [(0, 1)] + [(15, EXTRA if len(lessons) > 1 else -1, lessons[0])] if lessons else [(0, 1)]
    opening = [(6, 1, mid, -1, 8)] * story + [(11, UNLOCK, 179 + n)] + [(16, 1, giver, k, 0) for k in give] + [(14, giver, 0, -1)] * bool(give)
    ev = [event(opening) if n < 9 else event(exits=[UNLOCK]),
          event(enter=[wave + 1]) if n == 0 else event([(13, WIN, 100)]) if n == 1 else event(unlock),
          event(MID_ROWS.get(n, ()), [wave] + [wave + 1] * bool(drops)), event([(0, 4)])]
    if n in CHOICE or len(lessons) > 1:
        ev.append(event([(15, -1, lessons[1])] if lessons else [(0, 1)]))
    return (struct.pack(">hh", COLS, ROWS) + grid + b(len(trig)) + b"".join(trig)
            + b(len(drops)) + b"".join(b(*d) for d in drops) + b(1 + (n in BOSS) + bool(give)) + tpl
            + b(len(ev)) + b"".join(ev) + b(0))


def build_levels():
    lay = struct.pack(">hh", COLS, ROWS) + b"\xff" * (COLS * ROWS)  # decorative layer, all empty
    out = {}
    for n in range(41):
        out["level%d.dat" % n] = level(n)
        out["level%d.lay" % n] = lay
    return out
