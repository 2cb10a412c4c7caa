# Writes src/main/resources/bin/aaa.bin: the help block and the about block, each an int count
# followed by that many strings in DataOutputStream.writeUTF form.
import struct

help_texts = ["操作说明|方向键或2、4、6、8键移动，向上为跳跃，按住跳得更高，空中可再跳一次。"
              "1、3键向左上、右上跳。向下蹲下，在木板上按下可落下。5键攻击，持续按5键可蓄力攻击，"
              "空中攻击为下劈。连按两次左或右冲刺。0键施放绝技，消耗五分之一魔能。"
              "左软键查看当前的任务，右软键打开菜单，在菜单中可查看状态、使用物品、学习技能、"
              "强化装备、抽取彩票和设置系统。击败敌人可获得经验与金钱，经验满后升级，生命和魔能回满。"]
about_texts = ["关于|版本 1.0||本游戏为手机动作游戏。||感谢您的游玩！"]

def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b

with open('src/main/resources/bin/aaa.bin', 'wb') as f:
    for block in (help_texts, about_texts):
        f.write(struct.pack('>i', len(block)))
        for s in block:
            f.write(utf(s))
