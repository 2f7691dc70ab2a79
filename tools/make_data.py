#!/usr/bin/env python3
"""Writes the game's data files under src/main/resources from the description below.

Run from the repository root: python3 tools/make_data.py. The written files are committed, so
the build needs no generator step. Pictures are flat single-colour placeholders.
"""
import struct
import zlib
from pathlib import Path

OUT = Path("src/main/resources")


def png(path, w, h, rgb):
    row = b"\x00" + bytes(rgb) * w
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    data = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
    data += chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b"")
    (OUT / path).parent.mkdir(parents=True, exist_ok=True)
    (OUT / path).write_bytes(data)


# ---- animations: image, colour, steps; a frame is (duration, body, attack, move, fall)
def fr(body, attack=(0, 0, 0, 0), move=0, fall=0, dur=3):
    return (dur, tuple(body) + tuple(attack) + (move, fall, 0, 0))


def anim(name, rgb, size, steps):
    return {"name": name, "rgb": rgb, "size": size, "steps": steps}


B, C = (-8, -32, 8, 0), (-8, -16, 8, 0)
HIT = (8, -26, 30, -8)
combo = [fr(B, dur=2), fr(B, HIT, dur=2), fr(B, dur=2)]
HERO = anim("bin/hero", (48, 192, 48), (40, 40), [
    [fr(B, dur=4)], [fr(B)] * 2, [fr(B, dur=2)] * 2, [fr(B)], [fr(B)], [fr(C)],
    combo, combo, combo, [fr(B, dur=2), fr(B, HIT), fr(B, dur=2)], [fr((-8, -14, 8, 0), dur=2)] * 4,
    [fr(B)] * 3, [fr((-16, -8, 16, 0), dur=10)], [fr(B)], [fr(B)] * 3, [fr(B)] * 6])
E, EH = (-8, -30, 8, 0), (8, -22, 26, -10)
strike = [fr(E), fr(E), fr(E, EH), fr(E)]
WALKER = anim("bin/enemy", (200, 40, 40), (40, 40), [
    [fr(E, dur=4)], [fr(E, move=1)] * 2, [fr(E), fr(E, EH), fr(E)], [fr(E)] * 3])
FIGHTER = anim("bin/enemy", (200, 40, 40), (40, 40),
               [[fr(E, dur=4)]] * 4 + [[fr(E, move=1)] * 2, [fr(E, dur=4)] * 2, [fr(E, dur=4)] * 2,
                                      [fr(E)], [fr(E)], [fr(E, fall=6, dur=2)], strike, strike, strike,
                                      [fr(E)] * 2, [fr(E)] * 2, [fr(E, dur=4)], [fr(E)] * 4])
SHOT = (-3, -22, 3, -16)
SHOOTER = anim("bin/shooter", (230, 140, 30), (40, 40),
               [[fr(E, dur=4)]] * 4 + [[fr(E, move=1)] * 2, [fr(E, dur=4)] * 2, [fr(E, dur=4)] * 4,
                                      [fr(E)] * 2, [fr(E)] * 2, [fr(E)], [fr(E)] * 4, [fr(E)],
                                      [fr(E, fall=6, dur=2)], [fr(E)], [fr(E)], [fr(E)], [fr(E)],
                                      [fr(SHOT, SHOT, dur=1)] * 2])
T, TS = (-10, -20, 10, 0), (-4, -14, 4, -6)
turret = [[fr(T, dur=4)], [fr(T)] * 3, [fr(TS, TS, dur=1)] * 2, [fr(TS, dur=2)] * 3]
TURRET = anim("bin/turret", (120, 120, 120), (32, 32), turret + turret)
K = (-16, -32, 16, 0)
CRATE = anim("bin/crate", (140, 90, 40), (32, 32), [[fr(K)], [fr(K)], [fr(K, fall=4, dur=2)], [fr(K)] * 3])
closed, opened = [fr((-8, -48, 8, 0))], [fr((-8, -8, 8, 0))]
GATE = anim("bin/gate", (40, 40, 140), (16, 48), [closed, opened] + [closed] * 6 + [closed, opened])
TRAP = anim("bin/trap", (220, 220, 220), (32, 16), [[fr((-16, -8, 16, 0))]] * 5)
D = (-12, -40, 12, 0)
DEVICE = anim("bin/device", (150, 60, 180), (32, 48),
              [[fr(D, dur=4)], [fr(D)] * 3] + [[fr(D, dur=4)]] * 3 + [[fr(D)] * 4, [fr(D, dur=4)], [fr(D)] * 4]
              + [[fr(D, dur=4)]] * 4 + [[fr(D)] * 3, [fr(D, dur=4)]])
P = (-6, -12, 6, 0)
PICKUP = anim("bin/pickup", (240, 120, 200), (16, 16), [[fr(P, dur=4)], [fr(P, dur=2)] * 3] * 7)
ROPE = anim("bin/rope", (230, 210, 60), (16, 16), [[fr((-4, 0, 4, 8))], [fr((-4, -4, 4, 4))]])
SP, SPH = (-10, -24, 10, 0), (-20, -30, 20, 0)
SPINNER = anim("bin/spinner", (40, 200, 200), (40, 40), [[fr(SP, dur=4)], [fr(SP), fr(SP, SPH), fr(SP)]] * 3)
PLATFORM = anim("bin/platform", (200, 170, 110), (64, 16), [[fr((-32, -16, 32, 0))]] * 4)
R = (-10, -20, 10, 0)
ROCK = anim("bin/rock", (80, 80, 80), (24, 24), [[fr(R, dur=4)], [fr(R, R, fall=6, dur=1)] * 2, [fr(R)] * 3])
X = (-12, -24, 12, 0)
CONTAINER = anim("bin/box", (130, 130, 40), (32, 32), [[fr(X, dur=4)], [fr(X, dur=2)] * 3] * 5)
FLAG = anim("bin/flag", (250, 250, 250), (16, 48), [[fr((-8, -40, 8, 0), dur=4)]] * 11)
S = (-6, -14, 6, 0)
SIGN = anim("bin/sign", (120, 180, 250), (16, 16),
            [[fr(S, dur=2)] * 3, [fr(S, dur=4)], [fr(S, dur=2)] * 3] * 3)
ANIMS = [HERO, WALKER, FIGHTER, SHOOTER, TURRET, CRATE, GATE, TRAP, DEVICE, PICKUP, ROPE, SPINNER,
         PLATFORM, ROCK, CONTAINER, FLAG, SIGN]
(A_HERO, A_WALKER, A_FIGHTER, A_SHOOTER, A_TURRET, A_CRATE, A_GATE, A_TRAP, A_DEVICE, A_PICKUP, A_ROPE,
 A_SPINNER, A_PLATFORM, A_ROCK, A_CONTAINER, A_FLAG, A_SIGN) = range(len(ANIMS))


def animation_record(a):
    name = a["name"].encode("utf-8")
    out = struct.pack(">H", len(name)) + name + struct.pack(">b", len(a["steps"]))
    for frames in a["steps"]:
        out += struct.pack(">b", len(frames))
        for dur, box in frames:
            out += struct.pack(">b12h", dur, *box)
    return out


# ---- levels: a map (tile rows), actors and scenes
VISIBLE, ALWAYS, LEFT = 0x8, 0x4, 0x1


def actor(kind, anim_index, x, y, state=VISIBLE, step=0, layer=2, health=0, effect=-1, speed=0,
          box=None, params=()):
    if box is None:
        body = ANIMS[anim_index]["steps"][step][0][1][:4] if anim_index >= 0 else (-8, -32, 8, 0)
        box = (x + body[0], y + body[1], x + body[2], y + body[3])
    return [kind, anim_index, state, step, layer, health, effect, speed, x, y] + list(box) + list(params)


def hero(x, y):
    return actor(0, A_HERO, x, y, state=VISIBLE | ALWAYS, layer=5, health=100, speed=0x200)


def fighter(x, y, mode, state=VISIBLE, distance=48, top=None):
    # params: reach, mode, health, patrol distance, sight, cooldown
    return actor(12, A_FIGHTER, x, y, state=state, step=4, health=30, speed=0x100,
                 box=(x - distance - 8, top or y - 30, x + distance + 8, y), params=(4, mode, 30, distance, 90, 20))


def checkpoint(x, y):
    return actor(8, A_FLAG, x, y, step=9)


def level_exit(x, y):
    return actor(8, A_FLAG, x, y, step=10)


def trigger(x, y, mode):
    # A scene's trigger is its camera focus and runs its script, so it stays active out of view.
    return actor(9, -1, x, y, state=VISIBLE | ALWAYS, layer=-1, box=(x - 8, y - 64, x + 8, y), params=(mode,))


def entry(at, x, y, step=-1, left=0, event=0, caption=-1):
    return struct.pack(">bhhbbbb", at, x, y, step, left, event, caption)


def grid(cols, rows):
    return [[0] * cols for _ in range(rows)]


def fill(g, c1, c2, r1, r2, tile=1):
    for r in range(r1, r2 + 1):
        for c in range(c1, c2 + 1):
            g[r][c] = tile


# Level 1: wide, the enemies and traps on one long floor.
m1 = grid(120, 20)
fill(m1, 0, 119, 17, 19)
fill(m1, 37, 42, 15, 16)
G = 272
level1 = {
    "map": m1,
    "actors": [
        hero(40, G),
        actor(11, A_SIGN, 100, G, params=(0, -1, -1, 0)),
        actor(1, A_WALKER, 260, G, health=30, speed=0x100, params=(4,)),
        checkpoint(380, G),
        fighter(520, G, 0),
        actor(10, A_PICKUP, 640, 240, step=0),
        actor(10, A_PICKUP, 670, 240, step=12),
        actor(3, A_TRAP, 760, G, step=3, box=(744, 262, 776, G)),
        actor(19, A_CONTAINER, 840, G, effect=A_PICKUP, params=(2,)),
        actor(13, A_SHOOTER, 980, G, state=VISIBLE | LEFT, speed=0x100, params=(32, 20, 4, 120)),
        actor(16, A_TURRET, 1120, G, state=VISIBLE | LEFT, params=(40, 2)),
        actor(15, A_SPINNER, 1200, G, params=(30, 2)),
        trigger(1280, G, 0),
        actor(6, A_WALKER, 1370, G, state=VISIBLE | LEFT),
        fighter(1460, G, 1),
        fighter(1580, G, 3),
        actor(4, A_FLAG, 1660, G, step=0),
        fighter(1760, G, 2, state=VISIBLE | LEFT),
        level_exit(1880, G),
    ],
    # scene: frames, then parts (scene actor, entries)
    "scenes": [(60, [
        (12, [entry(0, 1280, G, event=5), entry(20, 1340, G), entry(50, 1300, G, event=-5)]),
        (0, [entry(0, 1250, G, step=1), entry(2, 1300, G, caption=6), entry(20, 1300, G, step=0)]),
        (13, [entry(0, 1370, G, step=0, left=1), entry(10, 1370, G, caption=0), entry(30, 1370, G, event=1, caption=5),
              entry(45, 1370, G, event=-1)]),
    ])],
}

# Level 2: taller than wide; floors at rows 9, 19, 29, 39 and 49, left through gaps on alternate sides.
m2 = grid(24, 60)
fill(m2, 0, 19, 9, 9)
fill(m2, 4, 23, 19, 19)
fill(m2, 0, 7, 29, 29)
fill(m2, 12, 19, 29, 29)
fill(m2, 4, 11, 39, 39)
fill(m2, 16, 23, 39, 39)
fill(m2, 0, 23, 49, 49)
fill(m2, 0, 23, 58, 59)
F1, F2, F3, F4, F5 = 144, 304, 464, 624, 784
level2 = {
    "map": m2,
    "actors": [
        hero(40, F1),
        actor(11, A_SIGN, 90, F1, params=(0, -1, 14, 1)),
        actor(7, -1, 176, F1, layer=-1, box=(112, 64, 240, F1), params=(0, 1, 0, 0, 0, -1, -1, -1, -1)),
        trigger(280, F1, 1),
        actor(5, A_DEVICE, 180, F2, step=4, params=(0, 1, 30, 5, 6, -1, -1, 0)),
        fighter(210, F2, 2, state=0, distance=24),
        fighter(240, F2, 2, state=0, distance=24),
        actor(20, -1, 340, F2, layer=-1, box=(320, F2 - 32, 368, F2), params=(3, 10)),
        actor(9, -1, 40, F3, layer=-1),
        actor(5, A_DEVICE, 80, F2, step=6, params=(1, 0, 10, -1, -1, -1, 8, 0)),
        actor(17, A_PLATFORM, 160, F3 + 16, state=VISIBLE | ALWAYS, speed=0x300, box=(128, F3 - 40, 192, F3 + 6),
              params=(15,)),
        actor(2, A_CRATE, 144, F3, layer=3, box=(128, F3 - 32, 160, F4), params=(12, 13)),
        actor(9, A_GATE, 144, F3, step=8, layer=1),
        fighter(150, F4, 0, distance=16, top=F3 - 32),
        actor(18, A_ROCK, 300, F3 - 64, box=(290, F3 - 84, 310, F3), params=(20,)),
        actor(14, A_ROPE, 224, F4 - 48, box=(216, F4 - 48, 232, F4 + 48), params=(1,)),
        actor(5, A_DEVICE, 300, F4, step=11, params=(0, 0, 0, 17, -1, -1, -1, 0)),
        actor(9, A_GATE, 340, F4, step=0),
        checkpoint(60, F5),
        trigger(150, F5, 2),
        actor(6, A_SHOOTER, 220, F5, state=VISIBLE | LEFT),
        level_exit(360, F5),
    ],
    "scenes": [
        (50, [(3, [entry(0, 280, F1, event=8), entry(1, 280, F1, event=6, caption=4),
                   entry(2, 280, F1, event=11), entry(40, 280, F1, event=-8), entry(42, 280, F1, event=-6)])]),
        (50, [(19, [entry(0, 150, F5, event=9), entry(12, 150, F5, event=7), entry(30, 150, F5, event=3),
                    entry(45, 150, F5, event=-9)]),
              (20, [entry(0, 220, F5, step=0, left=1), entry(1, 220, F5, caption=2), entry(20, 200, F5)])]),
    ],
}

# Level 3: a short last level.
m3 = grid(30, 16)
fill(m3, 0, 29, 14, 15)
level3 = {
    "map": m3,
    "actors": [hero(40, 224), checkpoint(120, 224), fighter(220, 224, 0), actor(16, A_TURRET, 330, 224,
               state=VISIBLE | LEFT, params=(30, 2)), level_exit(440, 224)],
    "scenes": [],
}
LEVELS = [level1, level2, level3]


def scene_record(level):
    words = b""
    offsets = [0]
    for a in level["actors"]:
        words += struct.pack(">%dh" % len(a), *a)
        offsets.append(len(words))
    assert len(words) // 2 < 4000
    out = struct.pack(">hih h".replace(" ", ""), 0, 1, 0, len(level["actors"]))
    out += struct.pack(">%di" % len(offsets), *offsets) + words
    out += struct.pack(">b", len(level["scenes"]))
    for frames, parts in level["scenes"]:
        out += struct.pack(">hb", frames, len(parts))
        for part, entries in parts:
            out += struct.pack(">hb", part, len(entries)) + b"".join(entries)
    return out


def main():
    scenes = [scene_record(level) for level in LEVELS]
    offsets = [0]
    for s in scenes:
        offsets.append(offsets[-1] + len(s))
    (OUT / "bin").mkdir(parents=True, exist_ok=True)
    (OUT / "bin/scenes.bin").write_bytes(b"".join(scenes))
    used = 0
    for j in range(len(ANIMS)):
        used |= 1 << (63 - j)
    used -= 1 << 64 if used >= 1 << 63 else 0
    config = struct.pack(">b", len(LEVELS)) + struct.pack(">%di" % len(offsets), *offsets)
    config += struct.pack(">b", len(ANIMS)) + struct.pack(">qq", used, 0) * len(LEVELS) + struct.pack(">b", 0)
    (OUT / "bin/config.bin").write_bytes(config)
    records = [animation_record(a) for a in ANIMS]
    aoff = [2 + 4 * (len(records) + 1)]
    for r in records:
        aoff.append(aoff[-1] + len(r))
    (OUT / "bin/animation.bin").write_bytes(struct.pack(">h", len(records)) + struct.pack(">%di" % len(aoff), *aoff)
                                            + b"".join(records))
    for i, level in enumerate(LEVELS):
        g = level["map"]
        (OUT / ("bin/map%d.bin" % i)).write_bytes(struct.pack(">hh", len(g[0]), len(g)) + bytes(sum(g, [])))
    for a in ANIMS:
        png(a["name"] + ".png", a["size"][0], a["size"][1], a["rgb"])
    png("bin/tile.png", 16, 16, (90, 70, 50))
    png("bin/aim.png", 176, 65, (0, 0, 0))
    png("logo.png", 176, 204, (255, 255, 255))
    png("beijing01.png", 176, 204, (30, 60, 110))
    png("ui.png", 16, 16, (0, 0, 0))
    png("logo/last.png", 176, 204, (20, 20, 20))


if __name__ == "__main__":
    main()
