#!/usr/bin/env python3
"""Writes src/main/resources/bin/ui.bin, the menu screens' element rectangles that
unnamed.Layout reads. Format (big-endian, as DataInputStream reads it): short screen count; per
screen a short element count; per element shorts x, y, w, h, kind and a UTF label.
Kinds: 0 anchor/value spot, 1 panel (UIImg1), 2 box (UIImg2), 3 label.
Element indices are the ones MenuScreen uses; indices it does not name are labels or unused.
Popup screens 11-16 are relative to the bottom-right corner of the slot they open on."""
import os, struct

NONE, PANEL, BOX, LABEL = 0, 1, 2, 3
screens = {}

def put(screen, index, x, y, w, h, kind=NONE, label=""):
    screens.setdefault(screen, {})[index] = (x, y, w, h, kind, label)

def grid(screen, first, x0, y0, cols, rows, w, h, dx, dy, kind):
    for i in range(cols * rows):
        put(screen, first + i, x0 + (i % cols) * dx, y0 + (i // cols) * dy, w, h, kind)

def popup(screen, dx, title, a="确定", b="取消", first=2, title_index=1):
    put(screen, 0, dx, 0, 60, 46, PANEL)
    put(screen, title_index, dx, 2, 60, 14, LABEL, title)
    put(screen, first, dx + 4, 17, 52, 13, BOX, a)
    put(screen, first + 1, dx + 4, 31, 52, 13, BOX, b)

# 0: tab bar over screens 1-6
put(0, 0, 4, 4, 312, 24, PANEL)
for i, name in enumerate(["状态", "物品", "技能", "强化", "抽奖", "系统"]):
    put(0, 2 + i, 10 + i * 51, 7, 47, 18, BOX, name)

# 1: status. 17 and 25 place the hero and pet previews (sprite at x + w/2 + 45, y + h - 42).
put(1, 0, 4, 30, 312, 206, PANEL)
put(1, 1, 10, 36, 100, 190, BOX)
put(1, 10, 10, 38, 100, 14, LABEL, "人物")
put(1, 11, 10, 136, 100, 14, LABEL, "宠物")
put(1, 17, 15, 170, 0, 0)
put(1, 25, 15, 260, 0, 0)
rows = [(2, "等级", 18), (3, "生命", 19), (4, "魔法", 20), (5, "攻击", 21), (6, "防御", 22),
        (7, "暴击", 23), (8, "经验", 24), (9, "金钱", 26)]
for r, (li, name, vi) in enumerate(rows):
    y = 40 + r * 22
    put(1, li, 120, y, 44, 16, LABEL, name)
    put(1, vi, 170, y, 130, 14)

# 2: inventory
put(2, 0, 4, 30, 312, 206, PANEL)
for r, name in enumerate(["生命", "魔法", "攻击", "防御", "暴击"]):
    y = 38 + r * 18
    put(2, 1 + r, 8, y - 2, 40, 16, LABEL, name)
    put(2, 14 + r * 2, 48, y, 40, 12)
    put(2, 15 + r * 2, 82, y, 30, 12)
put(2, 6, 8, 128, 104, 14, LABEL, "装备")
for i, name in enumerate(["武器", "护甲", "头盔", "饰品"]):
    put(2, 44 + i, 10 + i * 26, 146, 24, 24, BOX)
    put(2, 24 + i, 10 + i * 26, 171, 24, 12, LABEL, name)
for i, name in enumerate(["药品", "装备", "饰品", "其他"]):
    put(2, 28 + i, 120 + i * 48, 34, 44, 18, BOX, name)
grid(2, 32, 122, 58, 6, 2, 26, 26, 31, 31, NONE)
grid(2, 48, 122, 58, 6, 2, 26, 26, 31, 31, BOX)
put(2, 60, 120, 122, 190, 70)
put(2, 7, 120, 206, 60, 16, LABEL, "金钱")
put(2, 61, 180, 206, 100, 14)

# 3: skills (rows of five levels each)
put(3, 0, 4, 30, 312, 206, PANEL)
for r, name in enumerate(["伏虎", "火浪", "龙卷"]):
    put(3, 1 + r, 10, 48 + r * 40, 50, 16, LABEL, name)
for i in range(15):
    x, y = 70 + (i % 5) * 46, 38 + (i // 5) * 40
    put(3, 24 + i, x, y, 28, 28, BOX)
    put(3, 8 + i, x - 4, y + 28, 36, 11, NONE)
put(3, 39, 10, 160, 300, 40)
put(3, 4, 10, 206, 60, 16, LABEL, "技能点")
put(3, 23, 70, 208, 60, 14)
put(3, 5, 180, 206, 60, 16, LABEL, "金钱")
put(3, 40, 240, 208, 70, 14)

# 4: forge
put(4, 0, 4, 30, 312, 206, PANEL)
for r, (name, vi, di) in enumerate([("生命", 25, 26), ("魔法", 27, 28), ("攻击", 29, 30),
                                    ("防御", 31, 32), ("暴击", 33, 34)]):
    y = 38 + r * 18
    put(4, 1 + r, 8, y - 2, 40, 16, LABEL, name)
    put(4, vi, 48, y, 40, 12)
    put(4, di, 82, y, 30, 12)
put(4, 6, 74, 118, 34, 12, LABEL, "武器")
put(4, 7, 114, 118, 34, 12, LABEL, "护甲")
put(4, 51, 76, 130, 30, 30, NONE)
put(4, 52, 116, 130, 30, 30, NONE)
put(4, 53, 78, 132, 26, 26, BOX)
put(4, 54, 118, 132, 26, 26, BOX)
put(4, 8, 160, 36, 150, 14, LABEL, "材料")
grid(4, 13, 158, 54, 6, 2, 24, 24, 26, 28, NONE)
grid(4, 35, 158, 54, 6, 2, 24, 24, 26, 28, BOX)
put(4, 47, 10, 166, 300, 36)
put(4, 9, 180, 206, 60, 16, LABEL, "金钱")
put(4, 48, 240, 208, 70, 14)

# 5: lottery
put(5, 0, 4, 30, 312, 206, PANEL)
put(5, 1, 14, 34, 180, 14, LABEL, "奖券")
for i, name in enumerate(["物品转盘", "装备转盘", "饰品转盘"]):
    put(5, 8 + i, 220, 40 + i * 22, 80, 18, BOX, name)
grid(5, 12, 20, 52, 6, 1, 26, 26, 30, 0, NONE)
grid(5, 23, 20, 52, 6, 1, 26, 26, 30, 0, BOX)
put(5, 11, 14, 90, 196, 40, PANEL)
for i in range(5):
    put(5, 31 + i, 22 + i * 38, 96, 28, 28, BOX)
put(5, 29, 10, 150, 300, 40)
put(5, 3, 180, 206, 60, 16, LABEL, "金钱")
put(5, 30, 240, 208, 70, 14)

# 6: system (4/5 effects on/off, 6/7 music on/off, 16 help, 8 back to the main menu)
put(6, 0, 4, 30, 312, 206, PANEL)
put(6, 1, 30, 50, 60, 16, LABEL, "特效")
put(6, 4, 110, 48, 50, 18, BOX, "开")
put(6, 5, 180, 48, 50, 18, BOX, "关")
put(6, 2, 30, 80, 60, 16, LABEL, "音乐")
put(6, 6, 110, 78, 50, 18, BOX, "开")
put(6, 7, 180, 78, 50, 18, BOX, "关")
put(6, 16, 110, 112, 120, 18, BOX, "帮助")
put(6, 8, 110, 142, 120, 18, BOX, "返回主菜单")
put(6, 15, 180, 206, 60, 16, LABEL, "金钱")
put(6, 14, 240, 208, 70, 14)

# 7: shop (no tab bar)
put(7, 0, 4, 4, 312, 232, PANEL)
put(7, 1, 10, 8, 60, 16, LABEL, "商店")
for i, name in enumerate(["药品", "装备", "饰品", "其他"]):
    put(7, 8 + i, 80 + i * 58, 8, 54, 18, BOX, name)
grid(7, 12, 50, 36, 6, 2, 28, 28, 38, 36, NONE)
grid(7, 25, 50, 36, 6, 2, 28, 28, 38, 36, BOX)
put(7, 37, 10, 112, 300, 60)
put(7, 2, 10, 186, 50, 16, LABEL, "价格")
put(7, 24, 60, 186, 80, 14)
put(7, 3, 170, 186, 50, 16, LABEL, "金钱")
put(7, 38, 220, 186, 80, 14)

# 8: shop quantity popup (left/right change the quantity)
put(8, 0, 60, 50, 200, 130, PANEL)
put(8, 1, 60, 52, 200, 14, LABEL, "数量")
put(8, 2, 66, 70, 188, 16)
put(8, 3, 66, 88, 188, 32)
put(8, 6, 70, 124, 60, 16, LABEL, "< 数量 >")
put(8, 4, 140, 124, 60, 16)
put(8, 7, 70, 146, 60, 16, LABEL, "总价")
put(8, 5, 140, 146, 80, 16)

# 9: lottery prize
put(9, 0, 80, 60, 160, 100, PANEL)
put(9, 1, 80, 62, 160, 16, LABEL, "恭喜获得")
put(9, 5, 146, 82, 28, 28, BOX)
put(9, 6, 86, 114, 148, 40)

# 10: shop entry, buy or sell
put(10, 0, 110, 76, 100, 76, PANEL)
put(10, 1, 110, 78, 100, 16, LABEL, "商店")
put(10, 2, 120, 98, 80, 20, BOX, "购买")
put(10, 3, 120, 124, 80, 20, BOX, "出售")

# 11-16: popups, relative to the slot's bottom-right corner
popup(11, -64, "使用?")
popup(12, -64, "装备?")
popup(13, -64, "学习?")
popup(14, -64, "强化?")
popup(15, -30, "使用奖券?", "使用", "取消", first=1, title_index=3)
popup(16, -64, "确定?")

# 17: message box
put(17, 0, 70, 88, 180, 64, PANEL)
put(17, 2, 70, 136, 176, 14, LABEL, "")
put(17, 3, 76, 96, 168, 40)

out = bytearray(struct.pack(">h", 18))
for s in range(18):
    els = screens.get(s, {})
    n = max(els) + 1 if els else 0
    out += struct.pack(">h", n)
    for i in range(n):
        x, y, w, h, kind, label = els.get(i, (0, 0, 0, 0, NONE, ""))
        b = label.encode("utf-8")
        out += struct.pack(">5hH", x, y, w, h, kind, len(b)) + b
path = os.path.join(os.path.dirname(__file__), "..", "src/main/resources/bin/ui.bin")
with open(path, "wb") as f:
    f.write(out)
print("wrote", path, len(out), "bytes")
