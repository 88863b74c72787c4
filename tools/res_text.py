"""Writes the text resources of the MIDlet from the readable sources in res/text/.

build(out_dir) writes:
  /lang            language codes (TextRenderer.readStrings), no demo pairs (full version)
  /text__<CODE>.txt  all strings of a language (readStrings), index = position
  /font0           fonts 0..7 (TextRenderer.readFont): u8 n, n x {face, style, size, colour}
  /l               language list images (TextRenderer.readImage): s16 N, N x {u16 len, PNG},
                   one per language in /lang order, then the soft key graphic

Source lines look like "57: {h}Version {0}|..."; '#' lines and blank lines are skipped.
In a text, "\\s" is a space, "\\\\" a backslash and "\\uXXXX" any character.

Usage: python3 tools/res_text.py [out_dir]   (default src/main/resources)
"""

import os
import re
import struct
import sys
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SOURCE_DIR = os.path.join(ROOT, "res", "text")

# (code as in /lang and /text__<code>.txt, source file, name drawn in the language list)
LANGUAGES = [
    ("EN", "en.txt", "ENGLISH"),
    ("DE", "de.txt", "DEUTSCH"),
]

# The code reads texts up to index 107.
MIN_STRINGS = 108

# javax.microedition.lcdui.Font constants
FACE_SYSTEM, FACE_MONOSPACE, FACE_PROPORTIONAL = 0, 32, 64
STYLE_PLAIN, STYLE_BOLD, STYLE_ITALIC, STYLE_UNDERLINED = 0, 1, 2, 4
SIZE_MEDIUM, SIZE_SMALL, SIZE_LARGE = 0, 8, 16

# Font ids 0..7 as the code uses them.
FONTS = [
    (FACE_PROPORTIONAL, STYLE_PLAIN, SIZE_SMALL, 0xFFF4D0),  # 0 UI: lists, soft keys, message boxes, bodies
    (FACE_PROPORTIONAL, STYLE_BOLD, SIZE_SMALL, 0xFFD24A),  # 1 headings ({h}), list cursor row, score
    (FACE_PROPORTIONAL, STYLE_BOLD, SIZE_MEDIUM, 0xFFFFFF),  # 2 floating rating words
    (FACE_PROPORTIONAL, STYLE_BOLD | STYLE_ITALIC, SIZE_MEDIUM, 0xFF8060),  # 3 floating "miss" (text 77)
    (FACE_PROPORTIONAL, STYLE_PLAIN, SIZE_SMALL, 0xFFF4D0),  # 4 not used
    (FACE_PROPORTIONAL, STYLE_PLAIN, SIZE_SMALL, 0xFFF4D0),  # 5 not used
    (FACE_PROPORTIONAL, STYLE_PLAIN, SIZE_SMALL, 0xFFF4D0),  # 6 body text of text boxes
    (FACE_PROPORTIONAL, STYLE_BOLD, SIZE_LARGE, 0xFFD24A),  # 7 countdown and win/lose titles
]

# Language list rows and the soft key graphic
ROW_SIZE = (60, 12)
SOFTKEY_SIZE = (164, 10)

# 5x7 capitals, rows top to bottom, '#' = ink. Only the letters the names need.
GLYPHS = {
    "C": [".###.", "#...#", "#....", "#....", "#....", "#...#", ".###."],
    "D": ["####.", "#...#", "#...#", "#...#", "#...#", "#...#", "####."],
    "E": ["#####", "#....", "#....", "####.", "#....", "#....", "#####"],
    "G": [".###.", "#...#", "#....", "#.###", "#...#", "#...#", ".####"],
    "H": ["#...#", "#...#", "#...#", "#####", "#...#", "#...#", "#...#"],
    "I": [".###.", "..#..", "..#..", "..#..", "..#..", "..#..", ".###."],
    "L": ["#....", "#....", "#....", "#....", "#....", "#....", "#####"],
    "N": ["#...#", "##..#", "#.#.#", "#..##", "#...#", "#...#", "#...#"],
    "S": [".####", "#....", "#....", ".###.", "....#", "....#", "####."],
    "T": ["#####", "..#..", "..#..", "..#..", "..#..", "..#..", "..#.."],
    "U": ["#...#", "#...#", "#...#", "#...#", "#...#", "#...#", ".###."],
    " ": [".....", ".....", ".....", ".....", ".....", ".....", "....."],
}

_LINE = re.compile(r"^(\d+):(?: ?)(.*)$")


# ---------------------------------------------------------------- sources


def _unescape(text, where):
    out = []
    i = 0
    while i < len(text):
        ch = text[i]
        if ch != "\\":
            out.append(ch)
            i += 1
            continue
        nxt = text[i + 1:i + 2]
        if nxt == "s":
            out.append(" ")
            i += 2
        elif nxt == "\\":
            out.append("\\")
            i += 2
        elif nxt == "u" and re.match(r"[0-9A-Fa-f]{4}$", text[i + 2:i + 6]):
            out.append(chr(int(text[i + 2:i + 6], 16)))
            i += 6
        else:
            raise ValueError("%s: bad escape in %r" % (where, text))
    return "".join(out)


def read_source(path):
    """Returns the list of strings of one source file, index = position."""
    entries = {}
    with open(path, encoding="utf-8") as f:
        for number, line in enumerate(f, 1):
            line = line.rstrip("\r\n")
            if not line.strip() or line.lstrip().startswith("#"):
                continue
            m = _LINE.match(line)
            where = "%s:%d" % (path, number)
            if not m:
                raise ValueError("%s: expected 'N: text', got %r" % (where, line))
            index = int(m.group(1))
            if index in entries:
                raise ValueError("%s: index %d given twice" % (where, index))
            entries[index] = _unescape(m.group(2), where)
    count = max(entries) + 1 if entries else 0
    missing = [i for i in range(count) if i not in entries]
    if missing:
        raise ValueError("%s: indexes missing: %s" % (path, missing))
    if count < MIN_STRINGS:
        raise ValueError("%s: %d strings, the code needs %d" % (path, count, MIN_STRINGS))
    return [entries[i] for i in range(count)]


# ---------------------------------------------------------------- encoders


def modified_utf8(s):
    """Java modified UTF-8 body (no length): U+0000 as C0 80, UTF-16 surrogates each 3 bytes."""
    out = bytearray()
    for ch in s:
        cp = ord(ch)
        if cp > 0xFFFF:
            cp -= 0x10000
            units = (0xD800 + (cp >> 10), 0xDC00 + (cp & 0x3FF))
        else:
            units = (cp,)
        for u in units:
            if 0x0001 <= u <= 0x007F:
                out.append(u)
            elif u <= 0x07FF:  # includes U+0000
                out += bytes((0xC0 | (u >> 6), 0x80 | (u & 0x3F)))
            else:
                out += bytes((0xE0 | (u >> 12), 0x80 | ((u >> 6) & 0x3F), 0x80 | (u & 0x3F)))
    return bytes(out)


def write_utf(s):
    """DataOutputStream.writeUTF: u16 byte length, then modified UTF-8."""
    body = modified_utf8(s)
    if len(body) > 0xFFFF:
        raise ValueError("string too long for writeUTF: %r..." % s[:40])
    return struct.pack(">H", len(body)) + body


def string_list(strings):
    """TextRenderer.readStrings: u16 count, then count x UTF."""
    if len(strings) > 0xFFFF:
        raise ValueError("too many strings")
    return struct.pack(">H", len(strings)) + b"".join(write_utf(s) for s in strings)


def font_file(fonts):
    """TextRenderer.readFont: u8 n, then n x {u8 face, u8 style, u8 size, u24 colour}."""
    return bytes([len(fonts)]) + b"".join(bytes(f[:3]) + f[3].to_bytes(3, "big") for f in fonts)


def png(width, height, pixels, alpha=False):
    """8-bit RGB or RGBA PNG; pixels = rows of (r, g, b) or (r, g, b, a) tuples."""
    def chunk(kind, data):
        return (struct.pack(">I", len(data)) + kind + data
                + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))

    raw = bytearray()
    for row in pixels:
        raw.append(0)  # filter: none
        for px in row:
            raw += bytes(px[:4] if alpha else px[:3])
    ihdr = struct.pack(">IIBBBBB", width, height, 8, 6 if alpha else 2, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr)
            + chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + chunk(b"IEND", b""))


def label_image(text, size=ROW_SIZE):
    """Black capitals in the 5x7 font, centred on white."""
    width, height = size
    white, black = (255, 255, 255), (0, 0, 0)
    rows = [[white] * width for _ in range(height)]
    text_width = len(text) * 6 - 1
    if text_width > width:
        raise ValueError("label %r does not fit in %d px" % (text, width))
    x0 = (width - text_width) // 2
    y0 = (height - 7) // 2
    for n, ch in enumerate(text):
        for y, line in enumerate(GLYPHS[ch]):
            for x, bit in enumerate(line):
                if bit == "#":
                    rows[y0 + y][x0 + n * 6 + x] = black
    return png(width, height, rows)


def blank_image(size=SOFTKEY_SIZE):
    """Fully transparent strip."""
    width, height = size
    return png(width, height, [[(0, 0, 0, 0)] * width for _ in range(height)], alpha=True)


def image_pack(images):
    """/l: s16 N, then N x {u16 len, PNG bytes}."""
    out = bytearray(struct.pack(">h", len(images)))
    for data in images:
        if len(data) > 0xFFFF:
            raise ValueError("image too large")
        out += struct.pack(">H", len(data)) + data
    return bytes(out)


# ---------------------------------------------------------------- build


def build(out_dir):
    """Writes lang, text__<CODE>.txt, font0 and l into out_dir; returns the written paths."""
    tables = [(code, read_source(os.path.join(SOURCE_DIR, src))) for code, src, _ in LANGUAGES]
    counts = set(len(t) for _, t in tables)
    if len(counts) != 1:
        raise ValueError("languages have different string counts: %s"
                         % {code: len(t) for code, t in tables})

    files = {"lang": string_list([code for code, _, _ in LANGUAGES])}
    for code, strings in tables:
        files["text__%s.txt" % code] = string_list(strings)
    files["font0"] = font_file(FONTS)
    files["l"] = image_pack([label_image(name) for _, _, name in LANGUAGES] + [blank_image()])

    os.makedirs(out_dir, exist_ok=True)
    written = []
    for name in sorted(files):
        path = os.path.join(out_dir, name)
        with open(path, "wb") as f:
            f.write(files[name])
        written.append(path)
    return written


if __name__ == "__main__":
    target = sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, "src", "main", "resources")
    for p in build(target):
        print(p)
