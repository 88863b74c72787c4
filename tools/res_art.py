"""Builds the art, level, animation and music resources from the plain tables in res/art/.

    build(out_dir) writes outfits, images, animations, levels, the loose PNGs and m0..m4.mid.
    OUTFIT_MASKS (/db table 6 column 0) and ANIM_STEPS (/db table 11) come from the same tables.

All art is placeholder: flat grey blocks of the size the code draws them at.
Python 3, standard library only.
"""
import functools
import os
import struct
import zlib

ART = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'res', 'art')
PNG_LIMIT = 2531            # every PNG passes through Main.readBuffer
DRAW_SCALE = 186 / 256.0    # Main.drawFrame(tileBase...) scales part offsets by 186/256


def _lines(name):
    """Yields the non-empty lines of res/art/<name>, comments removed."""
    with open(os.path.join(ART, name)) as f:
        for line in f:
            line = line.split('#')[0].strip()
            if line:
                yield line


# ---------------------------------------------------------------------------------------------
# PNG

def png(width, height, rows):
    """rows: height lists of width (r, g, b, a) tuples -> PNG bytes (8-bit RGBA)."""
    raw = b''.join(b'\0' + bytes(c for px in row for c in px) for row in rows)

    def chunk(kind, data):
        return (struct.pack('>I', len(data)) + kind + data
                + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff))
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def cell_rows(w, h, style, colour):
    """One placeholder cell: S solid, O 1-px outline with a transparent inside."""
    on = tuple(colour) + (255,)
    off = (0, 0, 0, 0)
    return [[on if style == 'S' or x in (0, w - 1) or y in (0, h - 1) else off
             for x in range(w)] for y in range(h)]


def strip(w, h, styles, colour):
    """A PNG strip of len(styles) cells of w x h, side by side."""
    cells = [cell_rows(w, h, s, colour) for s in styles]
    data = png(w * len(cells), h, [sum((c[y] for c in cells), []) for y in range(h)])
    assert len(data) <= PNG_LIMIT, (w, h, len(data))
    return data


def _options(words):
    opts = {'cells': '1', 'style': 'S', 'col': '909090'}
    opts.update(word.split('=', 1) for word in words)
    opts['col'] = bytes.fromhex(opts['col'])
    return opts


def _styles(style, n):
    return style * n if len(style) == 1 else style


# ---------------------------------------------------------------------------------------------
# Outfits

@functools.lru_cache(None)
def read_outfits():
    """-> (outfits by id, loose PNGs {name: bytes})."""
    outfits, loose = {}, {}
    for line in _lines('outfits.txt'):
        words = line.split()
        if words[0].startswith('/'):
            w, h = int(words[1]), int(words[2])
            o = _options(words[3:])
            n = int(o['cells'])
            loose[words[0][1:]] = strip(w, h, _styles(o['style'], n), o['col'])
            continue
        oid, w, h, anchor, mask, layer = map(int, words[:6])
        o = _options(words[6:])
        images = []     # PNG bytes, one per image slot of this outfit
        if layer == 0 and w > 0:
            if 'imgs' in o:
                sizes = [tuple(map(int, s.split('x'))) for s in o['imgs'].split(',')]
                styles = _styles(o['style'], len(sizes))
                images = [strip(iw, ih, styles[i], o['col']) for i, (iw, ih) in enumerate(sizes)]
            else:
                n = int(o['cells'])
                images = [strip(w, h, _styles(o['style'], n), o['col'])]
        frames = [tuple(map(int, f.split('/'))) for f in o['frames'].split(',')] if 'frames' in o else []
        outfits[oid] = dict(w=w, h=h, anchor=anchor, mask=mask, layer=layer,
                            frames=frames, images=images)
    assert sorted(outfits) == list(range(50))
    return outfits, loose


def s8(v):
    assert -128 <= v <= 127, v
    return v & 255


def outfits_and_images(outfits):
    """-> (/outfits bytes, /images bytes). Every image slot gets its own code (the slot number),
    so /images holds one length-prefixed PNG block per slot, in slot order."""
    slots = []
    records = b''
    for oid in range(50):
        o = outfits[oid]
        first = len(slots)
        slots.extend(o['images'])
        head = bytes([0, 0, o['anchor'], 1, 0, 0, o['w'], o['h'], o['layer']])  # h3 = 1 tick
        records += head + struct.pack('>b', len(o['frames']))
        for img, dx, dy in o['frames']:
            records += bytes([s8(img), 0, s8(dx), s8(dy)])      # rotate 0 always
        records += struct.pack('>H', len(o['images']))
        records += b''.join(struct.pack('>H', first + i) for i in range(len(o['images'])))
    out = b'\0\0\0' + struct.pack('>H', len(slots))
    out += b''.join(b'\0' + struct.pack('>H', slot) for slot in range(len(slots)))
    out += struct.pack('>H', 50) + records + struct.pack('>H', 0)       # no extra data
    images = b'\0' * 5 + b''.join(struct.pack('>H', len(p)) + p for p in slots)
    return out, images


# ---------------------------------------------------------------------------------------------
# Animations

def read_animations():
    """-> (sets [(base, parts [(name, offset, x, y)])], poses {name: [(part, dx, dy)]},
    anims [(index, loop, steps (s0, e0, s1, e1, s2, e2), frames [(pose, percent)])])."""
    sets, poses, anims = [], {}, []
    for line in _lines('animations.txt'):
        w = line.split()
        if w[0] == 'set':
            assert int(w[1]) == len(sets)
            sets.append((int(w[3]), []))
        elif w[0] == 'part':
            sets[-1][1].append((w[1], int(w[2]), int(w[3]), int(w[4])))
        elif w[0] == 'pose':
            poses[w[1]] = [(w[i], int(w[i + 1]), int(w[i + 2])) for i in range(2, len(w), 3)]
        elif w[0] == 'anim':
            head, frames = line.split(':', 1)
            h = head.split()
            steps = tuple(int(v) for s in h[6:9] for v in s.split('-'))
            frames = [(f.split(':')[0], int(f.split(':')[1]) if ':' in f else 100)
                      for f in frames.split()]
            anims.append((int(h[1]), int(h[4]), steps, frames))
    assert [a[0] for a in anims] == list(range(7))
    return sets, poses, anims


def animation_section(parts, poses, anims):
    """One section of "animations": A, P, lengths, part offsets, then per anim, per part,
    per frame [tile, dx, dy] with dx, dy in units that the draw scales by 186/256."""
    out = bytes([len(anims), len(parts)])
    out += bytes(len(a[3]) for a in anims)
    out += bytes(s8(p[1]) for p in parts)
    for _, _, _, frames in anims:
        assert len(frames) <= 8
        for name, _, x, y in parts:
            for pose, percent in frames:
                dx = dy = 0
                for part, mx, my in poses[pose]:
                    if part in (name, 'all'):
                        dx, dy = dx + mx, dy + my
                px = x + dx * percent / 100.0
                py = y + dy * percent / 100.0
                out += bytes([0, s8(round(px / DRAW_SCALE)), s8(round(py / DRAW_SCALE))])
    return out


def anim_steps():
    """/db table 11 rows, row = set * 7 + anim: (loop, start0, end0, start1, end1, start2, end2)."""
    sets, _, anims = read_animations()
    rows = []
    for _ in sets:
        for _, loop, steps, frames in anims:
            assert any(steps[0::2]), 'an animation needs a step with a start frame'
            assert all(0 <= v <= len(frames) for v in steps)
            rows.append((loop,) + steps)
    return rows


# ---------------------------------------------------------------------------------------------
# Levels

def read_levels():
    """-> 12 sections (mode * 3 + difficulty), each a list of levels (code strings)."""
    sections = {}
    current = None
    for line in _lines('levels.txt'):
        if line.startswith('['):
            mode, diff = map(int, line.strip('[]').split())
            current = sections.setdefault(mode * 3 + diff, [])
        else:
            current.append(line.replace(' ', ''))
    assert sorted(sections) == list(range(12))
    return [sections[i] for i in range(12)]


def level_section(levels):
    """u16 n, n x u16 size in bits, then the 4-bit codes packed high nibble first."""
    assert 1 <= len(levels) <= 10
    out = struct.pack('>H', len(levels))
    out += b''.join(struct.pack('>H', 4 * len(codes)) for codes in levels)
    for codes in levels:
        assert len(codes) <= 128 and set(codes) <= set('012345'), codes
        padded = codes + '0' * (len(codes) % 2)
        out += bytes(int(padded[i]) << 4 | int(padded[i + 1]) for i in range(0, len(padded), 2))
    return out


def container(sections):
    """[u16 L][L bytes] per section, then a 0 length."""
    out = b''
    for s in sections:
        assert 0 < len(s) <= PNG_LIMIT
        out += struct.pack('>H', len(s)) + s
    return out + struct.pack('>H', 0)


# ---------------------------------------------------------------------------------------------
# Music

NOTE = {'C': 0, 'D': 2, 'E': 4, 'F': 5, 'G': 7, 'A': 9, 'B': 11}


def vlq(n):
    out = [n & 127]
    while n > 127:
        n >>= 7
        out.insert(0, n & 127 | 128)
    return bytes(out)


def midi(tempo_us, program, notes):
    """SMF format 0, one track, 96 ticks per beat, channel 0."""
    eighth = 48
    ev = b'\0\xff\x51\x03' + struct.pack('>I', tempo_us)[1:] + b'\0' + bytes([0xc0, program])
    wait = 0
    for token in notes.split():
        name, _, length = token.partition(':')
        ticks = eighth * int(length or 2)
        if name == 'r':
            wait += ticks
            continue
        key = 12 * (int(name[-1]) + 1) + NOTE[name[0]] + name.count('#')
        ev += vlq(wait) + bytes([0x90, key, 96]) + vlq(ticks) + bytes([0x80, key, 0])
        wait = 0
    ev += vlq(wait) + b'\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(ev)) + ev)


def read_music():
    tunes = {}
    for line in _lines('music.txt'):
        head, notes = line.split(':', 1)
        name, tempo, program = head.split()
        tunes[name] = midi(int(tempo), int(program), notes)
    return tunes


# ---------------------------------------------------------------------------------------------

OUTFIT_MASKS = [read_outfits()[0][i]['mask'] for i in range(50)]
ANIM_STEPS = anim_steps()


def build(out_dir):
    os.makedirs(out_dir, exist_ok=True)
    outfits, loose = read_outfits()
    files = dict(loose)
    files['outfits'], files['images'] = outfits_and_images(outfits)
    sets, poses, anims = read_animations()
    for mode, (base, parts) in enumerate(sets):
        assert base == (16, 24, 33, 41)[mode]       # drawCatchFigure, drawLanesFigure, drawFlashFigure, drawRepeatFigure
        assert all(outfits[base + p[1]]['mask'] == 64 << mode for p in parts)
    files['animations'] = container([animation_section(parts, poses, anims) for _, parts in sets])
    files['levels'] = container([level_section(levels) for levels in read_levels()])
    for name, data in read_music().items():
        files[name + '.mid'] = data
    for name, data in sorted(files.items()):
        with open(os.path.join(out_dir, name), 'wb') as f:
            f.write(data)
    return sorted(files)


if __name__ == '__main__':
    import sys
    print('\n'.join(build(sys.argv[1] if len(sys.argv) > 1 else 'src/main/resources')))
