#!/usr/bin/env python3
"""Writes src/main/resources/bin/kk.bin, read by unnamed.GameDataLoader (big-endian shorts).

Sections in order: routes (groups of 4-short records: field 0 a spawn group), spawns (groups of
14-short records), triggers (5 shorts), blobs (short n, 2n bytes), hitboxes (3 shorts).
Spawn record: 0 move type (0 straight at the hero, 1 aimed at the hero, 3/4/5 hit enemies),
1 -, 2 action, 3 - (the action on impact is the copied map record's field 5), 4 angle (degrees), 5 speed (px/tick), 6 depth, 7/8 acceleration
x/y (px/tick^2), 9/10 offset x/y (px), 11 bits (0x10 stops on landing, 0x20 outlives its
action), 12-13 -.
Route entry n is what an animation frame event n spawns (hero attacks 0-2, enemy shots 3-4).
"""
import os, struct

# Offsets are from the top left of the attacker's attack box; a spawned attack's own box is 24 px
# high and ends 4 px above its feet, so +24..+32 puts it at the height of a standing body.
SPAWNS = [
    [[3, 0, 0, 1, 0, 6, 60, 0, 0, 0, 32, 0, 0, 0]],      # 0 hero slash wave
    [[5, 0, 0, 1, 0, 8, 60, 0, 0, 0, 32, 0x20, 0, 0],    # 1 hero special: three waves
     [5, 0, 0, 1, 20, 8, 60, 0, 0, 0, 24, 0x20, 0, 0],
     [5, 0, 0, 1, -20, 8, 60, 0, 0, 0, 40, 0x20, 0, 0]],
    [[1, 0, 0, 1, 0, 0, 60, 0, 0, 0, 24, 0x20, 0, 0]],    # 2 aimed enemy shot
    [[0, 0, 0, 1, 0, 5, 60, 0, 0, 0, 24, 0x20, 0, 0]],    # 3 straight enemy shot
]
ROUTES = [[0], [0], [1], [2], [3], [0], [0], [0]]


def shorts(*v):
    return struct.pack('>%dh' % len(v), *v)


def main():
    out = bytearray()
    out += shorts(len(ROUTES))
    for r in ROUTES:
        out += shorts(len(r))
        for g in r:
            out += shorts(g, 0, 0, 0)
    out += shorts(len(SPAWNS))
    for g in SPAWNS:
        out += shorts(len(g))
        for rec in g:
            out += shorts(*rec)
    out += shorts(0) + shorts(0) + shorts(0)   # triggers, blobs, hitboxes
    path = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'bin', 'kk.bin')
    with open(path, 'wb') as f:
        f.write(out)


if __name__ == '__main__':
    main()
