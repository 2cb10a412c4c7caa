#!/usr/bin/env python3
"""Writes the SCRIPTS data read by unnamed.Flags / Chest:
  src/main/resources/bin/fl.bin   variables, tasks (Item.all), task boards (Quest.all), chest loot
  src/main/resources/bin/s<N>.bin per map: dialog texts, scripts, entry events
(choices are GameData's, /bin/gd.bin: CHOICE 0 = 要查看任务吗？是/否, CHOICE 1 = 是否存档？是/否)
All numbers are big-endian shorts (DataInputStream), strings Java UTF (2-byte length + UTF-8).
Dialog markup: \\n line break, {cN} text style N, {/c} plain style, {eN} speaker expression N."""
import os, re, struct

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'bin')
NONE = -32768

def s16(*v): return b''.join(struct.pack('>h', x) for x in v)
def utf(t):
    b = t.encode('utf-8')
    return struct.pack('>H', len(b)) + b
def shorts(a): return s16(len(a), *a)

def marked(text):
    """Strips the markup and returns (text, signs as position/kind/arg triples)."""
    out, signs = '', []
    for tok in re.split(r'(\n|\{c\d+\}|\{/c\}|\{e\d+\})', text):
        if tok == '\n': signs += [len(out), 0, 0]
        elif tok.startswith('{c'): signs += [len(out), 2, int(tok[2:-1])]
        elif tok == '{/c}': signs += [len(out), 3, 0]
        elif tok.startswith('{e'): signs += [len(out), 1, int(tok[2:-1])]
        else: out += tok
    return out, signs

# Opcodes of Flags.step, with their argument counts
OPS = dict(END=(0, 0), DIALOG=(1, 5), CHOICE=(2, 1), IF=(3, 4), GOTO=(4, 1), SET=(5, 2), ADD=(6, 2),
           TASK=(7, 2), BOARD=(8, 1), PAN=(9, 3), WAIT=(10, 1), MOVE=(11, 5), ACT=(12, 3),
           WAITMOVE=(13, 1), WAITACT=(14, 1), TRACK=(15, 2), MAP=(16, 5), REWARD=(17, 1),
           OVERLAY=(18, 2), BOMB=(19, 1), QUAKE=(20, 1), SAVE=(21, 0), CHEST=(22, 2))

def assemble(lines):
    """lines: 'label:' strings or tuples (OP, args...); a string argument names a label."""
    labels, pc = {}, 0
    for l in lines:
        if isinstance(l, str): labels[l.rstrip(':')] = pc
        else: pc += 1 + OPS[l[0]][1]
    code = []
    for l in lines:
        if isinstance(l, str): continue
        op, n = OPS[l[0]]
        args = [labels[a] if isinstance(a, str) else a for a in l[1:]]
        assert len(args) == n, l
        code += [op] + args
    return code

# ---- global data ----
VARS = 64
SCOPES = [0] * VARS          # 2: cleared on every map entry, 3: cleared on a map link
SCOPES[20] = 2
# title, description, accept text, finish text, kind (0 main), var, reward attr/value x2,
# equipment id/count, item id/count
TASKS = [
    ('初入江湖', '与村口的老者交谈，了解妖兽之事。', '去找村口的老者吧。', '老者将妖兽的来历告诉了你。',
     0, -1, 14, 500, 35, 100, NONE, 0, NONE, 0),
    ('收集灵珠', '收集10颗灵珠交给老者。', '灵珠可从妖兽身上得到。', '你交上了10颗灵珠。',
     1, 15, 35, 300, NONE, 0, NONE, 0, 0, 2),
    ('除妖', '击败山中的妖兽。', '妖兽就在山中。', '山中的妖兽已被除掉。',
     0, 16, 4, 5, 14, 1000, 0, 1, 17, 10),
]
BOARDS = [[0, 1, 2]]
# chest loot: potions, ten 玄铁 for the forge, 青锋剑 (level 8) and an item lottery ticket
LOOT = [(1, 0, 2), (1, 8, 10), (0, 2, 1), (1, 12, 1)]   # type (0 equipment, 1 item), id, count

def write_global():
    b = s16(VARS) + bytes(SCOPES) + s16(len(TASKS))
    for t in TASKS:
        b += utf(t[0]) + utf(t[1]) + utf(t[2]) + utf(t[3]) + bytes([t[4]]) + s16(*t[5:])
    b += s16(len(BOARDS)) + b''.join(shorts(x) for x in BOARDS)
    b += s16(len(LOOT)) + b''.join(s16(*x) for x in LOOT)
    open(os.path.join(OUT, 'fl.bin'), 'wb').write(b)

# ---- maps ----
# Map actors named by scripts (tools/gen_world.py, SCRIPTED): 0 hero, 10 and 11 track directors
# (tracks 0 and 1), 12 overlay sparkle, 13 bomb.
MAPS = {
    0: dict(
        texts=['十八罗汉之一的降龙下界，{c1}除妖{/c}之路由此开始。',
               '这里就是妖兽出没的地方吗？\n先四处看看吧。听说村口的老者知道妖兽的来历，'
               '找到他之前，可要小心山中的妖兽。',
               '远处的山里似乎有什么东西在动……',
               '老者：年轻人，妖兽就藏在山中。',
               '老者已把妖兽的来历告诉了你，去任务板交任务吧。',
               '存档完成。',
               '有人在这里埋下了炸弹！'],
        scripts=[
            # 0: opening (var 0 = 0): narration, the hero with portrait and pages, the task board
            # question, a pan, a track in scene 19, an auto-paging caption and a marquee
            [('DIALOG', -1, 0, 1, 0, -1), ('DIALOG', 0, 1, 0, 0, 1),
             ('CHOICE', 0), ('IF', 2, 0, 0, 'skip'), ('BOARD', 1), 'skip:',
             ('SET', 0, 1), ('PAN', 600, 300, 5), ('TRACK', 10, 0),
             ('DIALOG', -1, 2, 2, 0, -1), ('DIALOG', -1, 3, 3, 0, -1), ('END',)],
            # 1: return (var 0 = 1): the elder's task is done, hand it in, the overlay actor, a
            # chest, the bomb next (before the save question, so a continued game goes on from
            # there), then a cutscene in the world (4096 skips it)
            [('TASK', 0, 99), ('DIALOG', 0, 4, 0, 1, 2), ('BOARD', 1), ('OVERLAY', 12, 0),
             ('CHEST', 3, 1), ('SET', 0, 2), ('CHOICE', 1), ('IF', 2, 1, 0, 'no'), ('SAVE',),
             ('DIALOG', -1, 5, 1, 0, -1), 'no:', ('TRACK', 11, 1)],
            # 2: the bomb (var 0 = 2 and none defused, var 13); a defused bomb opens the chest, a
            # lost one waits to be tried again
            [('OVERLAY', -1, -1), ('DIALOG', -1, 6, 1, 0, -1), ('BOMB', 13)],
            # 3: save point (var 0 = 2, the bomb defused), then the task board when task 1 or 2
            # waits to be handed in
            [('CHOICE', 1), ('IF', 2, 1, 0, 'no'), ('SAVE',), ('DIALOG', -1, 5, 1, 0, -1), 'no:',
             ('IF', 3, 1, 99, 'task2'), ('GOTO', 'board'), 'task2:', ('IF', 3, 2, 99, 'end'), 'board:',
             ('BOARD', 1), 'end:', ('END',)],
        ],
        # entry events: var, value, script (the first that holds runs when scene 16 opens)
        events=[(0, 0, 0), (0, 1, 1), (13, 0, 2), (0, 2, 3)],
    ),
    4: dict(
        texts=['山路到此为止，回村里去吧。', '山中的妖兽已被你除掉了。'],
        # 0: back to map 0 by its link; 除妖 (task 2), taken, is done at the mountain path's end
        scripts=[[('IF', 3, 2, 1, 'back'), ('DIALOG', -1, 1, 1, 0, -1), ('TASK', 2, 99), 'back:',
                  ('DIALOG', -1, 0, 1, 0, -1), ('MAP', 0, 1170, 400, -1, 0)]],
        events=[(-1, 0, 0)],
    ),
}

def write_map(n, m):
    b = s16(len(m['texts']))
    for t in m['texts']:
        text, signs = marked(t)
        b += utf(text) + shorts(signs)
    b += s16(len(m['scripts'])) + b''.join(shorts(assemble(s)) for s in m['scripts'])
    b += s16(len(m['events'])) + b''.join(s16(*e) for e in m['events'])
    open(os.path.join(OUT, 's%d.bin' % n), 'wb').write(b)

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    write_global()
    for n, m in MAPS.items():
        write_map(n, m)
