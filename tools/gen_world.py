#!/usr/bin/env python3
"""Writes the WORLD data and placeholder art read by unnamed.AnimBank / TileMap / GameData:
  bin/ba.bin (world animations), bin/we.bin (menu animations), bin/ty.bin (tile maps),
  bin/gd.bin (tables), bin/gt.bin (actor types), bin/gm.bin (map actor records and script tracks)
and the world images (sheets, tiles, layer images, ghostfire, firefly, fly/midlay*).
Formats are described in the Java classes. Numbers are big-endian (DataInputStream)."""
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
BIN = os.path.join(ROOT, 'bin')

def s16(*v): return b''.join(struct.pack('>h', x) for x in v)
def utf(t):
    b = t.encode('utf-8')
    return struct.pack('>H', len(b)) + b
def shorts(a): return s16(len(a), *a)

def png(name, w, h, color, cells=None):
    """A flat PNG; cells = (cw, ch, [colors]) paints a grid of cells in turn."""
    rows = []
    for y in range(h):
        row = bytearray([0])
        for x in range(w):
            c = color
            if cells:
                cw, ch, cols = cells
                c = cols[((y // ch) * (w // cw) + x // cw) % len(cols)]
            row += bytes([(c >> 16) & 255, (c >> 8) & 255, c & 255])
        rows.append(bytes(row))
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(b''.join(rows), 9)) + chunk(b'IEND', b'')
    path = os.path.join(ROOT, name + '.png')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'wb').write(data)

# ---------------------------------------------------------------- animations
NOBOX = (0, 0, 0, 0)

def anim(sheet, fw, fh, nframes, actions, body=NOBOX, attack=None, events=None, dur=2, loop=1, first=0):
    """An animation over `nframes` regions of a sheet (first region `first`), anchored at the
    bottom centre. actions: list of frame index lists. attack: {action: box} on the middle frame."""
    frames = []
    for f in range(nframes):
        frames.append([sheet, first + f, -fw // 2, -fh] + list(body) + list(NOBOX) + [-1])
    acts = []
    for a, seq in enumerate(actions):
        rec = [loop if not isinstance(loop, dict) else loop.get(a, 1)]
        for f in seq:
            rec += [f, dur]
        acts.append(rec)
    return {'frames': frames, 'actions': acts, 'attack': attack or {}, 'events': events or {}}

def finish(a):
    """Attack boxes and events live in frame records: give each attacking action its own copy of
    its middle frame."""
    for act, box in a['attack'].items():
        rec = a['actions'][act]
        mid = 1 + (len(rec) - 1) // 2 // 2 * 2
        f = list(a['frames'][rec[mid]])
        f[8:12] = box
        a['frames'].append(f)
        rec[mid] = len(a['frames']) - 1
    for (act, k), ev in a['events'].items():
        rec = a['actions'][act]
        f = list(a['frames'][rec[1 + 2 * k]])
        f[12] = ev
        a['frames'].append(f)
        rec[1 + 2 * k] = len(a['frames']) - 1
    return a

def write_bank(path, sheets, anims):
    out = s16(len(sheets))
    for name, regions in sheets:
        out += utf(name) + s16(len(regions) // 4, *regions)
    out += s16(len(anims))
    for a in anims:
        a = finish(a)
        body = s16(len(a['frames']))
        for f in a['frames']:
            body += s16(*f)
        body += s16(len(a['actions']))
        for rec in a['actions']:
            body += shorts(rec)
        out += struct.pack('>i', len(body)) + body
    open(os.path.join(BIN, path), 'wb').write(out)

def grid(cols, rows, w, h):
    r = []
    for i in range(cols * rows):
        r += [i % cols * w, i // cols * h, w, h]
    return r

def seq(n, start=0): return [list(range(start, start + n))]

# World sheets: (name, frame w, h, count, colours)
HERO_ACTIONS = 40
WORLD_SHEETS = [
    ('hero', 40, 48, 8, [0x3060F0, 0x4070FF, 0x2050E0, 0x5080FF]),
    ('enemy', 40, 40, 8, [0xC03030, 0xD04040, 0xB02020, 0xE05050]),
    ('pet', 32, 32, 8, [0x30B060, 0x40C070]),
    ('icons', 24, 24, 64, [0xE0C040, 0xC0A020, 0x40C0E0, 0xA060E0]),
    ('heads', 64, 64, 8, [0xE0B090, 0xD0A080]),
    ('fx', 32, 32, 8, [0xFFFF80, 0xFFC040]),
    ('crate', 32, 32, 1, [0x906030]),
]
sheets = []
for name, fw, fh, n, cols in WORLD_SHEETS:
    c = 4 if n <= 8 else 8
    png(name, c * fw, (n + c - 1) // c * fh, cols[0], (fw, fh, cols))
    sheets.append((name, grid(c, (n + c - 1) // c, fw, fh)))

def hero(first_colour_sheet=0):
    # Action numbers are unnamed.Actions': 0 idle, 1 walk, 4 rise, 5 fall and 20 crouch loop; the
    # others play once. 10 air hit, 16 attack, 18 special, 19 dive and 21 crouch attack hit.
    acts = [[(a + k) % 8 for k in range(4)] for a in range(HERO_ACTIONS)]
    loops = dict((a, 1 if a in (0, 1, 4, 5, 20) else 0) for a in range(HERO_ACTIONS))
    return anim(0, 40, 48, 8, acts, body=(-10, -40, 10, 0), loop=loops,
                attack=dict((a, (8, -36, 44, -8)) for a in (10, 16, 18, 19, 21)))

def enemy(sheet, fw, fh):
    acts = [[(a + k) % 8 for k in range(4)] for a in range(20)]
    return anim(sheet, fw, fh, 8, acts, body=(-12, -fh + 6, 12, 0), attack={2: (6, -fh + 8, 36, -4), 3: (6, -fh + 8, 36, -4)})

icon_actions = [list(range(64))] + [[i] for i in range(1, 64)]
world = [hero(), hero(), hero(),                      # 0-2 hero anim sets
         enemy(1, 40, 40), enemy(1, 40, 40), enemy(1, 40, 40),   # 3-5 enemies
         enemy(2, 32, 32), enemy(2, 32, 32), enemy(2, 32, 32), enemy(2, 32, 32),  # 6-9
         enemy(2, 32, 32),                            # 10 pet (menu status screen)
         anim(3, 24, 24, 64, icon_actions, dur=1000, loop=0),    # 11 icons
         anim(4, 64, 64, 8, [[i] for i in range(8)], dur=1000),  # 12 portraits
         anim(5, 32, 32, 8, seq(8) + seq(4, 4), loop=0),          # 13 gold / hit sparks
         ] + [anim(5, 32, 32, 8, seq(4) + seq(4, 4), loop=0) for _ in range(6)] \
        + [anim(6, 32, 32, 1, [[0]], body=(-16, -32, 16, 0), dur=1000)]  # 14-19 effects, 20 crate
for f in world[11]['frames']:
    f[2], f[3] = -12, -12  # icons are centred on their position
ANIM_COUNT = len(world)

# Menu sheets and animations (we.bin): 0 sparkles, 1 main menu background, 2 story
MENU_SHEETS = [('menuanim', 320, 240, 4, [0x102040, 0x142850, 0x183060, 0x142850]),
               ('story', 200, 120, 4, [0x403020, 0x504030, 0x605040, 0x504030]),
               ('sparkle', 16, 16, 4, [0xFFFFFF, 0xFFFF80])]
msheets = []
for name, fw, fh, n, cols in MENU_SHEETS:
    png(name, 2 * fw, 2 * fh, cols[0], (fw, fh, cols))
    msheets.append((name, grid(2, 2, fw, fh)))
menu = [anim(2, 16, 16, 4, seq(4), dur=3),
        anim(0, 320, 240, 4, [[0, 1, 2, 3, 2, 1]], dur=6, loop=0),
        anim(1, 200, 120, 4, [[0, 1], [2, 3]], dur=8, loop=0)]
for f in menu[1]['frames']:
    f[2], f[3] = -160, -120
for f in menu[2]['frames']:
    f[2], f[3] = -100, -60

# ---------------------------------------------------------------- tile maps
TILE_COLOURS = [0x6090C0, 0x70A0D0, 0x806040, 0x705030, 0x40A040, 0x309030, 0x909090, 0x707070]
png('tile0', 128, 128, 0, (16, 16, TILE_COLOURS))
SKY, GROUND, GRASS, PLATFORM, BLOCK = 0, 2, 4, 6, 7

def tilemap(w, h, ground, platforms, blocks):
    back = [SKY] * (w * h)
    front = [-1] * (w * h)
    attr = [0] * (w * h)
    for y in range(h):
        for x in range(w):
            # 64-px checks of two sky tones and striped ground make scrolling visible
            if y < ground:
                back[y * w + x] = SKY + (x // 4 + y // 4) % 2
            else:
                back[y * w + x] = (GRASS if y == ground else GROUND) + x // 2 % 2
                attr[y * w + x] = 1
    for (x0, x1, y) in platforms:
        for x in range(x0, x1 + 1):
            front[y * w + x] = PLATFORM
            attr[y * w + x] = 17
    for (x0, y0, x1, y1) in blocks:
        for y in range(y0, y1 + 1):
            for x in range(x0, x1 + 1):
                back[y * w + x] = BLOCK
                attr[y * w + x] = 1
    defs = b''.join(bytes([i, 0]) for i in range(64))
    frames = b''.join(bytes([0, i]) for i in range(64))
    body = s16(w, h) + bytes([3])
    body += s16(64) + defs + s16(64) + frames + s16(64) + defs + s16(64) + frames
    body += bytes(v & 255 for v in back) + bytes(v & 255 for v in front) + bytes(attr)
    return body

# Map 0 (1280x480) has camera zones 0-959 and 960-1279 and gate 0 (to map 4) in the second;
# map 4 (960x480) is where gate 0 leads (the hero lands on tile 5, 3, on a ledge) and holds one
# actor of each of the types 7-12 past its talker; maps 1-3 are small fields.
# The curbs on map 0 (tiles 22, 33 and 45, one high) keep each always active pet near its place.
MAPS = [tilemap(80, 30, 26, [(20, 30, 20), (36, 44, 16)],
                [(55, 22, 57, 25), (70, 21, 71, 25), (22, 25, 22, 25), (33, 25, 33, 25), (45, 25, 45, 25)]),
        tilemap(40, 20, 16, [(10, 18, 11)], [(30, 12, 31, 15)]),
        tilemap(40, 20, 16, [(6, 12, 12), (20, 28, 9)], []),
        tilemap(40, 20, 16, [(14, 24, 11)], [(4, 13, 5, 15)]),
        tilemap(60, 30, 26, [(12, 20, 21), (30, 38, 18)], [(2, 4, 9, 4), (45, 23, 46, 25)])]
out = s16(1) + utf('tile0') + s16(len(MAPS))
for m in MAPS:
    out += struct.pack('>i', len(m)) + m
os.makedirs(BIN, exist_ok=True)
open(os.path.join(BIN, 'ty.bin'), 'wb').write(out)

# ---------------------------------------------------------------- tables
# Actor types: kind (GameState/Enemy/Pet behaviour) and type flags (1 can be hit by the hero's
# attacks, so not the hero's own type 0)
# 4 is a camera zone (Enemy kind 3), 5 a gate (kind 9; record field 15 the gate index), 6 someone to
# talk to (kind 1; record field 15 the script, -1 the map's entry event); 7 and 11 are solid to the
# hero (type flag 32: he stands on them or is pushed back), 8 fires the route of its animation's
# frame event after field 15 frames, 9 and 10 are falling shots (field 19 the damage), 12 an effect
# that ends with its animation
TYPES = [(0, 0), (8, 1), (4, 1), (100, 1), (3, 0), (9, 0), (1, 0),
         (107, 32), (108, 0), (121, 0), (126, 0), (400, 32), (1000, 0)]
open(os.path.join(BIN, 'gt.bin'), 'wb').write(s16(len(TYPES)) + s16(*[k for k, _ in TYPES]) + s16(*[f for _, f in TYPES]))

MAP_ANIMS = [[0, 1, 2, 3, 4, 5, 10, 11, 12, 13, 14]] * 4 + [[0, 1, 2, 3, 4, 5, 10, 11, 12, 13, 14, 15, 16, 17, 20]]
FEATURES, SPEAKER_ANIM, ICON_SET = 0, 12, 11
STYLES = [(0, 0), (1, 0), (2, 0), (3, 0), (0, 1), (0, 2)]
CHOICES = [('要查看任务吗？', [], ['是', '否']), ('是否存档？', [], ['是', '否'])]
out = struct.pack('>i', FEATURES) + s16(SPEAKER_ANIM, ICON_SET)
out += s16(len(MAP_ANIMS)) + b''.join(shorts(m) for m in MAP_ANIMS)
out += s16(len(STYLES)) + b''.join(s16(*s) for s in STYLES)
out += s16(len(CHOICES))
for title, signs, opts in CHOICES:
    out += utf(title) + shorts(signs) + s16(len(opts)) + b''.join(utf(o) for o in opts)
open(os.path.join(BIN, 'gd.bin'), 'wb').write(out)

def actor(type_, anim_id, flags, x, y, facing=1, action=0, depth=50, params=()):
    """Record fields as unnamed.Actor reads them: 0 type, 1 animation, 2 flags, 3 facing,
    4 depth, 7 state, 8 x, 9 y, 10-13 bounds, 15 on parameters."""
    r = [0] * 32
    r[0:5] = [type_, anim_id, flags, facing, depth]
    r[7:10] = [action, x, y]
    r[10:14] = [x - 32, y - 64, x + 32, y]
    for i, p in enumerate(params):
        r[15 + i] = p
    return r

def zone(x, y, w, h):
    """A camera zone, always active and not drawn: x, w in 240-px units, y, h in 320-px units."""
    return actor(4, 13, 4, 0, 0, depth=-1, params=(x, y, w, h))

# Flags: 2 forced spawn only, 4 always active, 8 drawn (and can be hit), 0x10 (with 4) keeps its
# state across map travel and saves, as the pets and one gold do. The hero's parameter 5 is
# the record that Effects.spawn copies for spawned attacks (SPAWNED, type 2). Pet (type 3)
# parameters: 0 patrol distance, 1 attack range (px), 7 elite, 8 level, 14 stat curve. Gold
# (type 1): 0 the amount.
def lead(x, y, spawned):
    return actor(0, 0, 14, x, y, params=(0, 0, 0, 0, 0, spawned))

def pet(anim_id, x, y, patrol, reach, level, curve):
    return actor(3, anim_id, 0x1C, x, y, -1, depth=40, params=(patrol, reach, 0, 0, 0, 0, 0, 0, level, 0, 0, 0, 0, 0, curve))

def talker(x, y):
    return actor(6, 10, 8, x, y, -1, depth=45, params=(-1,))

SPAWNED = actor(2, 14, 10, -200, -200, depth=60)
SPAWNED[5] = 1  # the action a spawned attack plays when it hits
# Map 0's actors that scripts name (SCRIPTS, tools/gen_flags.py), placed off the map: 10 and 11
# direct tracks 0 and 1 (always active and not drawn; parameter 0: the camera follows them, 4096
# skips; 10 keeps its state, 0x10), 12 the overlay sparkle, 13 the bomb.
SCRIPTED = [actor(0, -1, 20, -200, -200, params=(0,)), actor(0, -1, 4, -200, -200, params=(0,)),
            actor(0, 13, 10, -200, -200, depth=60), actor(0, 3, 10, -200, -200, depth=60)]
# Script tracks per map: (length in steps, actor ids, per actor groups of step, x, y, action, facing)
TRACKS = {0: [(60, [10, 0], [[0, 200, 360, -1, 0, 30, 600, 360, -1, 0, 59, 200, 360, -1, 0],
                            [0, 100, 415, 1, 1, 40, 200, 415, 0, 1]]),
              (160, [11, 0], [[0, 300, 360, -1, 0, 80, 1000, 360, -1, 0, 159, 300, 360, -1, 0],
                              [0, 200, 415, 1, 1, 60, 300, 415, 0, -1]])]}
def tracks(n):
    return s16(len(TRACKS.get(n, []))) + b''.join(s16(l, len(ids), *ids) + b''.join(shorts(t) for t in steps)
                                                  for l, ids, steps in TRACKS.get(n, []))
MAP_ACTORS = [[lead(64, 416, 9),
               pet(3, 440, 416, 48, 40, 1, 1),
               pet(4, 800, 416, 32, 140, 2, 1),
               pet(5, 660, 256, 32, 40, 1, 2),
               zone(0, 0, 4, 2), zone(4, 0, 2, 2),
               actor(5, 13, 8, 1200, 416, params=(0,)),
               actor(1, 13, 8, 400, 320, depth=30, params=(50,)),
               actor(1, 13, 0x1C, 240, 416, depth=30, params=(20,)),
               SPAWNED] + SCRIPTED + [talker(32, 416)]] \
    + [[lead(64, 256, 2), zone(0, 0, 3, 1), SPAWNED] for _ in range(3)] \
    + [[lead(88, 416, 2), zone(0, 0, 4, 2), SPAWNED, talker(200, 416),
        actor(7, 20, 8, 380, 416), actor(11, 20, 8, 470, 360),
        actor(8, 15, 8, 320, 336, params=(20,)),
        actor(9, 16, 8, 760, 250, depth=60, params=(0, 0, 0, 0, 5)),
        actor(10, 16, 8, 840, 250, depth=60, params=(0, 0, 0, 0, 5)),
        actor(12, 17, 8, 900, 400, depth=60)]]
# What these actors' banks need: the pets' attack (action 8) reaches and banks 4 and 5 fire from
# it; the hero's special and crouch attack carry routes 2 and 0, and its swings (attack, dive,
# crouch attack) reach from their second frame on; spawned attacks hit with any frame.
for a in world[0:3]:
    a['events'].update({(18, 2): 2, (21, 2): 0})
    a['actions'][3] = a['actions'][3][:3]  # the take-off is one frame, so a held jump lifts longer
    for act in (16, 19, 21):
        rec = a['actions'][act]
        for k in range(3, len(rec), 2):
            a['frames'].append(a['frames'][rec[k]][:8] + [8, -36, 44, -8, -1])
            rec[k] = len(a['frames']) - 1
for a in world[3:6]:
    a['attack'][8] = (6, -32, 36, -4)
    while len(a['actions']) < 25:  # Pet plays up to action 24 (21 dying, 24 the elite's entry)
        a['actions'].append([0] + [v for k in range(4) for v in ((len(a['actions']) + k) % 8, 2)])
world[4]['events'][(8, 2)] = 4
world[5]['events'][(8, 2)] = 3  # bank 5 fires route 3, a shot aimed at the hero
world[15]['events'][(0, 2)] = 4  # map 4's type 8 fires route 4, a straight shot
for a in world[13:20]:
    for f in a['frames']:
        f[8:12] = [-12, -28, 12, -4]
out = s16(len(MAP_ACTORS))
for n, actors in enumerate(MAP_ACTORS):
    body = s16(len(actors)) + b''.join(shorts(a) for a in actors) + tracks(n)
    out += struct.pack('>i', len(body)) + body
open(os.path.join(BIN, 'gm.bin'), 'wb').write(out)

write_bank('ba.bin', sheets, world)
write_bank('we.bin', msheets, menu)

# ---------------------------------------------------------------- other world images
for i in range(1, 5):
    png('midlayer%d' % i, 320, 80, 0x203040 + i * 0x101010)
for i in range(10):
    png('fly/midlay%d' % i, 160 + 16 * i, 40 + 8 * i, 0x304050 + i * 0x080808)
png('ghostfire', 48, 60, 0x60C0FF)
png('firefly', 24, 13, 0xC0FF60)
png('firefly1', 24, 13, 0xFFC060)
print('world data written, %d world animations' % ANIM_COUNT)
