#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources/ (loaded as "/"+name).

Python 3 standard library only; the output is deterministic (same bytes on every run).
Each resource family has its own small writer; add new ones to WRITERS at the bottom.
Layouts follow the loaders (big-endian DataInputStream unless noted):
  <LANG>.bin   MainGameCanvas.loadTextData     sprite .dat  AnimatedSprite.5 loadFrames
  .ani         AnimatedSprite.5 loadAnimation  .pal         MainGameCanvas.loadAnimImage
  sounds       MainGameCanvas.run (title = audio/midi, the rest audio/amr)
  trig.bin     FF42D.loadTables                 cars         AnimatedSprite.placeAt (.png/.pal/.dat/.dtm)
  tracks       AnimatedSprite.loadSprite (tileset .dat/.png, .map, .trg, object sprite)
Art is plain single-colour placeholders; only the menu font's glyphs are drawn.
"""
import math
import os
import struct
import sys
import unicodedata
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "src", "main", "resources")
TEXTS_TSV = os.path.join(ROOT, "tools", "texts.tsv")
WRITTEN = []


def put(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)
    WRITTEN.append((name, len(data)))


def be(fmt, *values):
    return struct.pack(">" + fmt, *values)


def utf(s):
    """DataOutputStream.writeUTF (ASCII names only, so plain UTF-8 is the same bytes)."""
    b = s.encode("utf-8")
    return be("H", len(b)) + b


# ---------------------------------------------------------------- PNG

def chunk(kind, data):
    return be("I", len(data)) + kind + data + be("I", zlib.crc32(kind + data) & 0xFFFFFFFF)


def png(width, height, rows, palette, alpha=None):
    """8-bit palette PNG. rows: height x bytearray(width) of palette indexes; palette: [0xRRGGBB];
    alpha: optional list of alpha values for the first entries (tRNS)."""
    plte = b"".join(bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255)) for c in palette)
    raw = b"".join(b"\0" + bytes(r) for r in rows)
    out = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", be("IIBBBBB", width, height, 8, 3, 0, 0, 0))
    out += chunk(b"PLTE", plte)
    if alpha:
        out += chunk(b"tRNS", bytes(alpha))
    return out + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b"")


def solid_png(name, width, height, colour):
    put(name, png(width, height, [bytearray(width)] * height, [colour]))


# ---------------------------------------------------------------- sprite sheets (.png + .dat)

def pack(sizes, max_width=128):
    """Shelf packing left to right; returns the (x, y) of each size and the sheet size."""
    x = y = shelf = width = 0
    places = []
    for w, h in sizes:
        if x and x + w > max_width:
            x, y, shelf = 0, y + shelf, 0
        places.append((x, y))
        x += w
        shelf = max(shelf, h)
        width = max(width, x)
    return places, width, y + shelf


def dat(frames, base_size, cell_w, cell_h):
    """frames: (dx, dy, w, h, sx, sy). short N, short baseSize, u8 cellW, u8 cellH, then per frame
    short dx, short dy (hotspot, added to the draw position), u8 w, u8 h, short sx, short sy."""
    out = be("hhBB", len(frames), base_size, cell_w, cell_h)
    for f in frames:
        out += be("hhBBhh", *f)
    return out


def sheet(name, frames, cell=None, base_size=None):
    """frames: (w, h, colour, dx, dy), each a solid rectangle of its own colour. Writes name.png
    (transparent where no frame lies) and name.dat."""
    places, width, height = pack([(f[0], f[1]) for f in frames])
    palette = [0x000000]
    rows = [bytearray(width) for _ in range(height)]
    recs = []
    for (w, h, colour, dx, dy), (sx, sy) in zip(frames, places):
        if colour not in palette[1:]:
            palette.append(colour)
        index = palette.index(colour, 1)
        for r in range(sy, sy + h):
            rows[r][sx:sx + w] = bytes([index]) * w
        recs.append((dx, dy, w, h, sx, sy))
    cw, ch = cell or (max(f[0] for f in frames), max(f[1] for f in frames))
    put(name + ".png", png(width, height, rows, palette, [0]))
    put(name + ".dat", dat(recs, len(frames) if base_size is None else base_size, cw, ch))


def ani(name, anims):
    """anims: (name, msPerFrame, mode 0 once/1 loop/2 hold, [frames]). byte count, then per
    animation UTF name, short ms, short mode, u8 nF, nF x u8 frame, u8 nL (no frame texts)."""
    out = be("b", len(anims))
    for label, ms, mode, seq in anims:
        out += utf(label) + be("hhB", ms, mode, len(seq)) + bytes(seq) + b"\0"
    put(name + ".ani", out)


# ---------------------------------------------------------------- menu font

# MainGameCanvas.run: frame i of menufont draws FONT_CHARS[i]; frame 0 ('0') also gives the space width.
FONT_CHARS = ("0123456789'\",()/\\?\u00bf.:!\u00a1+-#%$@\u00a9\u00ba"
              "ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00df"
              "\u00c2\u00ca\u00ce\u00d4\u00db\u00c1\u00c9\u00cd\u00d3\u00da\u00c0\u00c8\u00cc\u00d2\u00d9"
              "\u00c4\u00cb\u00cf\u00d6\u00dc\u00d1\u00c7\u00e7"
              "abcdefghijklmnopqrstuvwxyz"
              "\u00e2\u00ea\u00ee\u00f4\u00fb\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9"
              "\u00e4\u00eb\u00ef\u00f6\u00fc\u00f1"
              "_;\u00ab\u00bb\u201e\u00ae\u2019\u201d\u00a3&\u20ac\u201c")
GLYPH_COLOUR = 0xFFFFFF  # menus, dialogs and the loading screen paint black or dark blue-grey under text
TOP, BODY, BOTTOM = 3, 7, 2  # rows for accents, the 7-row body (baseline under it), descenders
FONT_H = TOP + BODY + BOTTOM

# One glyph per line: the character, a space, then its rows top to bottom ('#' ink), split by '/'.
# Rows 0-6 are the body, rows 7-8 descenders. "i" is the dotless i used under accents.
GLYPHS = r"""
0 .###./#...#/#..##/#.#.#/##..#/#...#/.###.
1 ..#../.##../..#../..#../..#../..#../.###.
2 .###./#...#/....#/...#./..#../.#.../#####
3 ####./....#/....#/.###./....#/....#/####.
4 ...#./..##./.#.#./#..#./#####/...#./...#.
5 #####/#..../####./....#/....#/#...#/.###.
6 ..##./.#.../#..../####./#...#/#...#/.###.
7 #####/....#/...#./..#../.#.../.#.../.#...
8 .###./#...#/#...#/.###./#...#/#...#/.###.
9 .###./#...#/#...#/.####/....#/...#./.##..
A .###./#...#/#...#/#####/#...#/#...#/#...#
B ####./#...#/#...#/####./#...#/#...#/####.
C .###./#...#/#..../#..../#..../#...#/.###.
D ####./#...#/#...#/#...#/#...#/#...#/####.
E #####/#..../#..../####./#..../#..../#####
F #####/#..../#..../####./#..../#..../#....
G .###./#...#/#..../#.###/#...#/#...#/.####
H #...#/#...#/#...#/#####/#...#/#...#/#...#
I ###/.#./.#./.#./.#./.#./###
J ..###/...#./...#./...#./...#./#..#./.##..
K #...#/#..#./#.#../##.../#.#../#..#./#...#
L #..../#..../#..../#..../#..../#..../#####
M #...#/##.##/#.#.#/#.#.#/#...#/#...#/#...#
N #...#/#...#/##..#/#.#.#/#..##/#...#/#...#
O .###./#...#/#...#/#...#/#...#/#...#/.###.
P ####./#...#/#...#/####./#..../#..../#....
Q .###./#...#/#...#/#...#/#.#.#/#..#./.##.#
R ####./#...#/#...#/####./#.#../#..#./#...#
S .####/#..../#..../.###./....#/....#/####.
T #####/..#../..#../..#../..#../..#../..#..
U #...#/#...#/#...#/#...#/#...#/#...#/.###.
V #...#/#...#/#...#/#...#/#...#/.#.#./..#..
W #...#/#...#/#...#/#.#.#/#.#.#/#.#.#/.#.#.
X #...#/#...#/.#.#./..#../.#.#./#...#/#...#
Y #...#/#...#/.#.#./..#../..#../..#../..#..
Z #####/....#/...#./..#../.#.../#..../#####
a ...../...../.###./....#/.####/#...#/.####
b #..../#..../#.##./##..#/#...#/#...#/####.
c ..../..../.###/#.../#.../#.../.###
d ....#/....#/.##.#/#..##/#...#/#...#/.####
e ...../...../.###./#...#/#####/#..../.###.
f ..##/.#../.#../###./.#../.#../.#..
g ...../...../.####/#...#/#...#/#...#/.####/....#/.###.
h #..../#..../#.##./##..#/#...#/#...#/#...#
i .#./.../##./.#./.#./.#./###
ı .../.../##./.#./.#./.#./###
j ..#/.../.##/..#/..#/..#/..#/#.#/.#.
k #.../#.../#..#/#.#./##../#.#./#..#
l ##./.#./.#./.#./.#./.#./###
m ...../...../##.#./#.#.#/#.#.#/#.#.#/#.#.#
n ...../...../#.##./##..#/#...#/#...#/#...#
o ...../...../.###./#...#/#...#/#...#/.###.
p ...../...../####./#...#/#...#/#...#/####./#..../#....
q ...../...../.####/#...#/#...#/#...#/.####/....#/....#
r ..../..../#.##/##../#.../#.../#...
s ...../...../.####/#..../.###./....#/####.
t .#../.#../###./.#../.#../.#.#/..#.
u ...../...../#...#/#...#/#...#/#..##/.##.#
v ...../...../#...#/#...#/#...#/.#.#./..#..
w ...../...../#...#/#...#/#.#.#/#.#.#/.#.#.
x ...../...../#...#/.#.#./..#../.#.#./#...#
y ...../...../#...#/#...#/#...#/#...#/.####/....#/.###.
z ...../...../#####/...#./..#../.#.../#####
ß .##./#..#/#..#/#.#./#..#/#..#/#.#.
' #/#/./././././.
" #.#/#.#/.../.../.../.../...
, ../../../../../.#/.#/#.
( ..#/.#./#../#../#../.#./..#
) #../.#./..#/..#/..#/.#./#..
/ ....#/...#./...#./..#../.#.../.#.../#....
\ #..../.#.../.#.../..#../...#./...#./....#
? .###./#...#/....#/...#./..#../...../..#..
¿ ..#../...../..#../.#.../#..../#...#/.###.
. ./././././././#
: ././#/./././#
! #/#/#/#/#/./#
¡ #/./#/#/#/#/#
+ ...../..#../..#../#####/..#../..#../.....
- ..../..../..../####/..../..../....
# .#.#./.#.#./#####/.#.#./#####/.#.#./.#.#.
% ##..#/##..#/...#./..#../.#.../#..##/#..##
$ ..#../.####/#.#../.###./..#.#/####./..#..
@ .###./#...#/#.###/#.#.#/#.###/#..../.###.
© .#####./#.....#/#..##.#/#.#...#/#..##.#/#.....#/.#####.
® .#####./#.....#/#.##..#/#.#.#.#/#.##..#/#.#.#.#/.#####.
º .#./#.#/.#./.../###/.../...
_ ...../...../...../...../...../...../...../#####
; ../../.#/../../.#/.#/#.
« ...../..#.#/.#.#./#.#../.#.#./..#.#/.....
» ...../#.#../.#.#./..#.#/.#.#./#.#../.....
„ ..../..../..../..../..../.#.#/.#.#/#.#.
’ .#/.#/#./../../../..
” .#.#/.#.#/#.#./..../..../..../....
“ .#.#/#.#./#.#./..../..../..../....
£ ..##./.#..#/.#.../###../.#.../.#.../#####
& .##../#..#./#.#../.#.../#.#.#/#..#./.##.#
€ ..###/.#.../####./.#.../####./.#.../..###
"""

# Accent marks, two rows each on a 5-column grid, centred on the base letter.
MARKS = {"0302": ("..#..", ".#.#."), "0301": ("...#.", "..#.."), "0300": (".#...", "..#.."),
         "0308": (".....", ".#.#."), "0303": (".##.#", "#..#."), "0327": ("..#..", ".##..")}


def glyph_table():
    table = {}
    for line in GLYPHS.strip("\n").split("\n"):
        table[line[0]] = line[2:].split("/")
    return table


def glyph(ch, table):
    """Returns (width, FONT_H rows of '#'/'.') for one character."""
    if ch in table:
        rows = table[ch]
        w = len(rows[0])
        return w, ["." * w] * TOP + rows + ["." * w] * (BODY + BOTTOM - len(rows))
    base, mark = unicodedata.decomposition(ch).split()
    base = chr(int(base, 16))
    lower = base.islower()
    w, rows = glyph("ı" if base == "i" else base, table)
    rows = list(rows)
    left = (5 - w) // 2
    m = [r[left:left + w].ljust(w, ".") for r in MARKS[mark]]
    if mark == "0327":  # cedilla goes under the baseline
        rows[TOP + BODY:TOP + BODY + 2] = m
    else:
        top = TOP - 1 if lower else 0  # capitals: rows 0-1; small letters: just above x-height
        rows[top:top + 2] = m
    return w, rows


def write_font():
    table = glyph_table()
    glyphs = [glyph(ch, table) for ch in FONT_CHARS]
    places, width, height = pack([(w, FONT_H) for w, _ in glyphs])
    rows = [bytearray(width) for _ in range(height)]
    recs = []
    for (w, g), (sx, sy) in zip(glyphs, places):
        for r, line in enumerate(g):
            for c, px in enumerate(line):
                if px == "#":
                    rows[sy + r][sx + c] = 1
        recs.append((0, 0, w, FONT_H, sx, sy))  # hotspot 0,0: drawText's (x, y) is the glyph's top left
    put("menufont.png", png(width, height, rows, [0x000000, GLYPH_COLOUR], [0]))
    put("menufont.dat", dat(recs, len(recs), max(w for w, _ in glyphs), FONT_H))


# ---------------------------------------------------------------- text tables

LANGS = ["EN", "DE", "ES", "FR", "IT"]
GROUPS = 8  # menus keep groups {1,3,4,0,5,6}, races {1,2,3,7,6}: every group spans every id
MAX_KEPT = 32767  # totalBytes and the offsets are shorts
MAX_SEGMENT = 2047  # the buffer grows by only 2048 bytes per segment


def read_texts():
    """{id: [EN, DE, ES, FR, IT]} from tools/texts.tsv, or a small sample when it is missing."""
    if not os.path.exists(TEXTS_TSV):
        print("note: %s missing, writing sample texts" % TEXTS_TSV)
        sample = {26: "Placeholder splash text", 40: "Loading...", 306: "Ready?", 324: "GO!"}
        return {i: ["%s %d" % (lang, i) if i not in sample else sample[i] for lang in LANGS]
                for i in range(330)}
    texts = {}
    with open(TEXTS_TSV, encoding="utf-8") as f:
        for line in f:
            cells = line.rstrip("\r\n").split("\t")
            if not cells[0].strip().isdigit():
                continue  # header or comment
            cells[1:] = [c.replace("\\n", "\n") for c in cells[1:]] + [""] * len(LANGS)
            # An empty or missing translation falls back to the English text.
            texts[int(cells[0])] = [c or cells[1] for c in cells[1:1 + len(LANGS)]]
    return texts


def write_texts():
    texts = read_texts()
    count = max(texts) + 1 if texts else 0
    known = set(FONT_CHARS) | {" ", "\n", "\u00a0"}
    for li, lang in enumerate(LANGS):
        segments = [texts.get(i, [""] * len(LANGS))[li].encode("utf-8") for i in range(count)]
        for i, s in enumerate(segments):
            if len(s) > MAX_SEGMENT:
                sys.exit("%s.bin: text %d is %d bytes (max %d)" % (lang, i, len(s), MAX_SEGMENT))
        total = sum(map(len, segments))
        if total > MAX_KEPT:
            sys.exit("%s.bin: %d text bytes (max %d)" % (lang, total, MAX_KEPT))
        missing = sorted({c for s in segments for c in s.decode("utf-8") if c not in known})
        if missing:
            print("note: %s.bin has characters the font lacks: %r" % (lang, "".join(missing)))
        out = be("h", GROUPS) + be("ii", 0, count) * GROUPS + be("h", count)
        out += b"".join(be("h", len(s)) + s for s in segments)
        put(lang + ".bin", out)


# ---------------------------------------------------------------- sounds

def write_sounds():
    # Standard MIDI File: format 0, one track, 96 ticks per quarter, only an end-of-track event,
    # placed one beat in so the looped title tune is not zero ticks long.
    put("title", b"MThd" + be("IHHH", 6, 0, 1, 96) + b"MTrk" + be("I", 4) + b"\x60\xff\x2f\x00")
    # AMR-NB: magic plus one NO_DATA frame (frame type 15, quality bit set).
    for name in ("start", "go", "select", "nitro", "siren"):
        put(name, b"#!AMR\n\x7c")


# ---------------------------------------------------------------- start-up and menu art

def write_startup_art():
    # Centred on the state 7/8 screens (white, white, black background); smaller than 176x208.
    solid_png("splash1.png", 160, 120, 0x3060C0)
    solid_png("splash2.png", 160, 120, 0x30A050)
    solid_png("splash3.png", 160, 120, 0xC04040)
    # Overlay at splash3's corner, and the menu banner (topLineY = height * 110 / 100 + 1).
    solid_png("logo.png", 120, 32, 0xE0A020)


def write_menu_art():
    # Main menu background, centred on the screen; msel frames are drawn at its top left, so each
    # frame's hotspot places it inside it (one frame per main-menu entry, arrowIds order).
    mback = (176, 144)
    solid_png("mback.png", mback[0], mback[1], 0x203048)
    colours = [0x604080, 0x406080, 0x408060, 0x807040, 0x804040, 0x405070, 0x705060, 0x506050]
    sheet("msel", [(40, 32, c, mback[0] - 44, mback[1] - 36) for c in colours])
    # Arrows: 0 right, 1 up, 2 down, 3 left (paintValueCentered, paintCounter); top-left hotspot.
    sheet("arrows", [(9, 9, c, 0, 0) for c in (0xF0D000, 0x00C0F0, 0x00F0A0, 0xF08000)])
    # Portraits: symbols 0-14 (nibbles, 15 = none) and 11 in the middle; the code centres them.
    sheet("portraits", [(40, 40, 0x404040 + 0x0B0703 * i, 0, 0) for i in range(16)])
    solid_png("portraitsbackground.png", 240, 48, 0x283850)  # header strip, portraits on headerH/2
    solid_png("newscaster.png", 128, 96, 0x506070)  # briefing picture centred on the screen
    write_paint_shop_car()


PAINTS = {"b": 0x2050D0, "g": 0x20A040, "r": 0xD02020, "s": 0xB0B0B8, "y": 0xE0D020}


def write_paint_shop_car():
    """bs.png (paint shop car, one frame) is a palette PNG; bs_<c>.pal replaces its PLTE data:
    int length, int (ignored), the palette bytes, then the CRC of "PLTE" + those bytes."""
    w, h = 96, 48
    base = [0x808080, 0x202020]  # entry 0 fills the car, entry 1 is unused (keeps a 6-byte PLTE)
    put("bs.png", png(w, h, [bytearray(w)] * h, base))
    put("bs.dat", dat([(0, 0, w, h, 0, 0)], 1, w, h))
    for key, colour in sorted(PAINTS.items()):
        plte = b"".join(bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255)) for c in (colour, base[1]))
        crc = zlib.crc32(b"PLTE" + plte) & 0xFFFFFFFF
        put("bs_%s.pal" % key, be("ii", len(plte), 0) + plte + be("I", crc))


# ---------------------------------------------------------------- race HUD and effects

def write_race_art():
    # dash: 0 speedometer, 1-4 gear, 5-6 second icon, 7-9 / 10-12 / 13-15 status groups, 16 ring
    # on the right. Square frames, so the width/height getters cannot be confused; hudHeight is
    # the height of frame 16. The code subtracts frame 0's hotspot itself, so all hotspots are 0.
    icons = [0x40C040, 0x80E080, 0xC0F0C0, 0xF0F080, 0xC04040, 0x40A0F0,
             0x606060, 0xF0A000, 0xF04000, 0x606060, 0x00A0F0, 0x0040F0,
             0x606060, 0xE040E0, 0x8000C0]
    sheet("dash", [(40, 40, 0x303848, 0, 0)] + [(6, 6, c, 0, 0) for c in icons]
          + [(40, 40, 0x383030, 0, 0)])
    # Track arrow sign: the code moves the hotspot to the bottom centre; animation "arrow".
    sheet("arrowsign", [(16, 16, 0xF0F000, 0, 0), (16, 16, 0xF08000, 0, 0)])
    ani("arrowsign", [("arrow", 200, 1, [0, 1])])
    # Nitro flame behind the car (centred by the code); frame 1's size spaces the flames.
    sheet("nitro", [(10, 10, c, 0, 0) for c in (0xFFFFFF, 0x80C0FF, 0x4060FF)])
    ani("nitro", [("nitro", 80, 1, [0, 1, 2])])
    # Particles, centred by the code (setPosition(width / 2, height / 2)); each plays once.
    colours = [0xA08050, 0x806040, 0x604830,  # dust
               0xFFFF80, 0xFFC000,  # sparks
               0xE0E0E0, 0xC0C0C0, 0xA0A0A0,  # tyresmoke
               0x707070, 0x505050, 0x383838]  # hoodsmoke
    sheet("particles", [(8, 8, c, 0, 0) for c in colours])
    ani("particles", [("dust", 100, 0, [0, 1, 2]), ("sparks", 60, 0, [3, 4, 3]),
                      ("tyresmoke", 120, 0, [5, 6, 7]), ("hoodsmoke", 150, 0, [8, 9, 10])])


# ---------------------------------------------------------------- maths tables

def rnd(v):
    return int(math.floor(v + 0.5))


def write_trig():
    # FF42D.sin reads sineTable[0..87] (256 = 1.0, 88..90 degrees return 256); normalize reads
    # invTable[i] + 256 = 16 * sqrt(256 + i), the length of (256, m) with i = m * m / 256.
    sines = [min(255, rnd(256 * math.sin(math.radians(d)))) for d in range(88)]
    inv = [rnd(16 * math.sqrt(256 + i)) - 256 for i in range(257)]
    put("trig.bin", be("h", len(sines)) + bytes(sines) + be("h", len(inv)) + be("%db" % len(inv), *inv))


# ---------------------------------------------------------------- cars

CAR_DIRS, CAR_CELL = 16, 16  # frame i faces i * 360 / 16 degrees clockwise from up (findRowIndex)
CAR_W, CAR_L = 8, 14  # hull width and length in pixels
CAR_BASE = [0x808080, 0x806060, 0x608060, 0x606080, 0x807850, 0x705070, 0x404040]  # car0..car6
CAR_PAINTS = dict(PAINTS, p=0x181818)  # suffixes _b _g _r _s _y, and _p (police, car6's only one)


def car_frame(i):
    """Solid rectangle nearest the heading: 8x14 up/down, 14x8 sideways, 11x11 diagonal. The hotspot
    centres it in the cell: placeAt's centerOn(8, 8) makes drawFrameAt draw it at x - w / 2."""
    w, h = [(CAR_W, CAR_L), (CAR_W, CAR_L), (11, 11), (CAR_L, CAR_W), (CAR_L, CAR_W)][min(i % 8, 8 - i % 8)]
    return w, h, (CAR_CELL - w) // 2, (CAR_CELL - h) // 2


def car_points(i):
    """.dtm points in cell pixels: hull corners front-left, front-right, rear-right, rear-left (0 and 2
    opposite: updateHitbox takes their midpoint as the centre), then front and rear wheel emitters."""
    a = math.radians(i * 360.0 / CAR_DIRS)
    fx, fy, rx, ry = math.sin(a), -math.cos(a), math.cos(a), math.sin(a)  # forward, right (y down)
    c, hl, hw = CAR_CELL / 2.0, CAR_L / 2.0, CAR_W / 2.0
    pts = [(hl, -hw), (hl, hw), (-hl, hw), (-hl, -hw), (hl - 2, 0), (-hl + 2, 0)]
    return [(rnd(c + f * fx + s * rx), rnd(c + f * fy + s * ry)) for f, s in pts]


def write_cars():
    for n, base in enumerate(CAR_BASE):
        name = "car%d" % n
        frames = [(w, h, base, dx, dy) for w, h, dx, dy in map(car_frame, range(CAR_DIRS))]
        # Palette PNG [transparent, body]; each .pal swaps in a 6-byte PLTE with another body colour.
        sheet(name, frames, (CAR_CELL, CAR_CELL), CAR_DIRS)
        dtm = be("B", CAR_DIRS)
        for i in range(CAR_DIRS):
            pts = car_points(i)
            dtm += be("B", len(pts)) + b"".join(be("BB", x, y) for x, y in pts)
        put(name + ".dtm", dtm)
        for key, colour in sorted(CAR_PAINTS.items()):
            plte = bytes(3) + bytes(((colour >> 16) & 255, (colour >> 8) & 255, colour & 255))
            crc = zlib.crc32(b"PLTE" + plte) & 0xFFFFFFFF
            put("%s_%s.pal" % (name, key), be("ii", len(plte), 0) + plte + be("I", crc))


# ---------------------------------------------------------------- tracks

# Tiles: (colour, attribute). 0x80 solid, 1 dark on the minimap (and tyre smoke), 2 rough/dust, 4 sand.
# One wall tile per facing: collideTile pushes a car out along the tile's normal. The inner block's
# corner cells face out diagonally, so a car coming along either side of the corner is stopped.
ROAD, WALL_DOWN, GRASS, SAND, WALL_UP, WALL_LEFT, WALL_RIGHT = range(7)
WALL_UP_LEFT, WALL_UP_RIGHT, WALL_DOWN_LEFT, WALL_DOWN_RIGHT = range(7, 11)
TILES = {"Int": [(0x707070, 0x00), (0x802020, 0x81), (0x308030, 0x02), (0xD0C060, 0x04)]
         + [(0x802020, 0x81)] * 7,
         "iso1": [(0x787068, 0x00), (0x602830, 0x81), (0x407838, 0x02), (0xC8B868, 0x04)]
         + [(0x602830, 0x81)] * 7}
# Per tile (nx, ny, hw, hh), as collideTile reads them: normal 256 = 1.0; the face passes through
# (-hw, -hh) in a cell of 256 (collideTile halves hw, hh for the half-scale set): the cell edge on
# the road side, or for a corner its outer corner point.
COLLISION = {WALL_DOWN: (0, 256, 0, -256), WALL_UP: (0, -256, 0, 0), WALL_LEFT: (-256, 0, 0, 0),
             WALL_RIGHT: (256, 0, -256, 0), WALL_UP_LEFT: (-180, -180, 0, 0),
             WALL_UP_RIGHT: (180, -180, -256, 0), WALL_DOWN_LEFT: (-180, 180, 0, -256),
             WALL_DOWN_RIGHT: (180, 180, -256, -256)}
MAP_W, MAP_H = 40, 30
OBJ_COL = 8  # object map block size in cells (colW; refreshTiles also reads the next byte as the height)

# (tag, [(column, row, point flags)]) in cells; the game puts each point at the cell centre.
PATHS = [
    (1, [(9, 23), (10, 23)]),  # player start, heading right
    (2, [(7, 24), (11, 24), (32, 24), (34, 15), (32, 6), (8, 6), (5, 15), (7, 24)]),  # AI car A
    (3, [(7, 22), (11, 22), (31, 22), (32, 15), (31, 8), (8, 8), (7, 15), (7, 22)]),  # AI car B
    (10, [(20, 23), (32, 15), (20, 7), (7, 15)]),  # lap checkpoints
    (20, [(20, 23), (33, 20), (32, 8), (20, 6), (6, 10)]),  # checkpoint run
    (30, [(20, 6)]),  # destination
    (40, [(33, 15), (33, 14)]),  # police release point
    (98, [(20, 7), (21, 7)]),  # finish row for race types 0/1; top end of the HUD progress bar
    (99, [(9, 23), (10, 23)]),  # start row: bottom end of the HUD progress bar (needs 98 and 99)
    (88, [(20, 7), (21, 7)]),  # tutorial goal
    (11, [(12, 24), (13, 24)]), (12, [(9, 21), (10, 21)]), (13, [(30, 9), (29, 9)]),
    (14, [(30, 7), (29, 7)]), (89, [(9, 23), (10, 23)]),  # tutorial placements
    (51, [(20, 23), (20, 22)]), (52, [(32, 15), (32, 14)]),  # camera snaps
    (80, [(9, 23), (20, 23, 1), (32, 15), (20, 7, 1)]),  # tutorial camera; flag 1 = caption
]


def track_tiles():
    grid = [[ROAD] * MAP_W for _ in range(MAP_H)]
    for r in range(MAP_H):
        for c in range(MAP_W):
            border = min(r, c, MAP_H - 1 - r, MAP_W - 1 - c) < 2
            inner = 13 <= c <= 26 and 11 <= r <= 18
            if border:  # each side of the ring faces the road, away from its map edge
                d = [r, MAP_H - 1 - r, c, MAP_W - 1 - c]
                grid[r][c] = [WALL_DOWN, WALL_UP, WALL_RIGHT, WALL_LEFT][d.index(min(d))]
            elif inner:  # each side of the inner block faces outwards
                d = [r - 11, 18 - r, c - 13, 26 - c]
                grid[r][c] = [WALL_UP, WALL_DOWN, WALL_LEFT, WALL_RIGHT][d.index(min(d))]
    for c in range(13, 27):  # grass verge on the inner block's top and bottom edge, corners included
        grid[11][c] = grid[18][c] = GRASS
    for r in range(12, 18):  # sand on its left and right edge
        grid[r][13] = grid[r][26] = SAND
    grid[12][14], grid[12][25] = WALL_UP_LEFT, WALL_UP_RIGHT  # its corners face out diagonally
    grid[17][14], grid[17][25] = WALL_DOWN_LEFT, WALL_DOWN_RIGHT
    return grid


def track_map():
    """short mapW, mapH, nPaths, nPolys; u8 layers 0, flags 0 (one level), blockW 1, blockH 1,
    colW, object block height, skip, n 0; tile bytes; short F + path shorts; short G 0 (no polygons).
    Path: short variant flags (1 = every race's mask), short tag << 8 | count, count x (x, y) with the
    cell in the low 14 bits and a point flag in the top 2 bits of x."""
    out = be("hhhhBBBBBBBB", MAP_W, MAP_H, len(PATHS), 0, 0, 0, 1, 1, OBJ_COL, OBJ_COL, 0, 0)
    out += b"".join(bytes(row) for row in track_tiles())
    data = []
    for tag, pts in PATHS:
        data += [1, tag << 8 | len(pts)]
        for p in pts:
            data += [p[0] | (p[2] if len(p) > 2 else 0) << 14, p[1]]
    return out + be("h", len(data)) + be("%dh" % len(data), *data) + be("h", 0)


# Object map (.trg). One object type: a traffic spawner. Type record (9 bytes, as refreshTiles /
# addSlot / the P2 touch test read them): 0 unused, 1 variant mask (tested against the map's
# variant by refreshTiles(); 0xFF passes every variant), 2 size (touch/solid radius), 3 initial slot
# flags (0x10 touch, 0x20 solid), 4 draw flags, 5 / 6 static frames, 7 animation, 8 touch animation
# (-1 = none). Frame 5 and animation 7 both -1 means the entry never takes a slot, so it is never
# drawn, touched or collided with; only its actor is queued (and retried while that fails).
SPAWNER_TYPE = bytes([0, 0xFF, 0, 0, 0, 0xFF, 0xFF, 0xFF, 0xFF])
OBJ_TYPES = [SPAWNER_TYPE]
TRAFFIC = 9  # actor 9: a free buttonsB unit, target type -2 (drives on +y once its path is dropped)
TRAFFIC_PATH = 2  # p1: the path tag the unit follows (issueCommand -> setTarget -> setPath)
# (cell x, cell y, actor, p1, p2). setPath puts the unit on point p2 of the path (not at the spawner),
# so each spawner sits on (or next to) the tag-2 point it starts the car from: the spawner is queued
# only while its cell is off screen and ahead of the player, and the car then appears there too.
# Only block rows 0..2 are scanned (rows = 30 // 8 = 3), so cells must have y < 24; the bottom
# spawner therefore uses (32, 23) for point 2 = (32, 24).
SPAWNERS = [
    (32, 23, TRAFFIC, TRAFFIC_PATH, 2),  # bottom right, point 2 (32, 24) -> (34, 15)
    (34, 15, TRAFFIC, TRAFFIC_PATH, 3),  # right side, point 3 (34, 15) -> (32, 6)
    (8, 6, TRAFFIC, TRAFFIC_PATH, 5),  # top left, point 5 (8, 6) -> (5, 15)
    (5, 15, TRAFFIC, TRAFFIC_PATH, 6),  # left side, point 6 (5, 15) -> (7, 24)
]


def object_map(objects):
    """animData for refreshTiles: one u16 offset per block column (0 = empty column), then per
    column u16 entry count and entries sorted by block row, each row opened by 0x80 | row. Entry:
    header (tile row in block << 4 | 8 if actor bytes follow | tile column in block), flags 0,
    type, then actor, p1, p2. objects: (cell x, cell y, type, actor or None, p1, p2)."""
    columns, rows = MAP_W // OBJ_COL, MAP_H // OBJ_COL
    per_col = [[] for _ in range(columns)]
    for x, y, typ, actor, p1, p2 in objects:
        assert 0 <= x < columns * OBJ_COL and 0 <= y < rows * OBJ_COL, (x, y)
        per_col[x // OBJ_COL].append((y // OBJ_COL, y % OBJ_COL, x % OBJ_COL, typ, actor, p1, p2))
    table, body = b"", b""
    for entries in per_col:
        if not entries:
            table += be("H", 0)
            continue
        table += be("H", 2 * columns + len(body))
        body += be("H", len(entries))
        row = None
        for brow, ty, tx, typ, actor, p1, p2 in sorted(entries):
            if brow != row:
                body += bytes([0x80 | brow])
                row = brow
            header = ty << 4 | tx | (8 if actor is not None else 0)
            body += bytes([header, 0, typ]) + (bytes([actor, p1, p2]) if actor is not None else b"")
    data = table + body
    assert len(data) < 0x8000
    return data


def track_objects():
    """.trg: short T, T x 9 type bytes; short S, S animation names (UTF); short B, B object bytes."""
    amap = object_map([(x, y, 0, a, p1, p2) for x, y, a, p1, p2 in SPAWNERS])
    return (be("h", len(OBJ_TYPES)) + b"".join(OBJ_TYPES) + be("h", 0)
            + be("h", len(amap)) + amap)


def write_tracks():
    for tileset, tiles in sorted(TILES.items()):
        # Vertical strip, tile i at y = i * 16; .dat = cellW, cellH, short A, A attributes, short M,
        # M bytes: 4 per tile (COLLISION), each stored as value / 4.
        rows = [bytearray([i]) * 16 for i in range(len(tiles)) for _ in range(16)]
        put(tileset + ".png", png(16, 16 * len(tiles), rows, [t[0] for t in tiles]))
        shapes = [v // 4 for i in range(len(tiles)) for v in COLLISION.get(i, (0, 0, 0, 0))]
        put(tileset + ".dat", be("BBh", 16, 16, len(tiles)) + bytes(t[1] for t in tiles)
            + be("h", len(shapes)) + be("%db" % len(shapes), *shapes))
    for name in ("trk1", "iso1"):
        put(name + ".map", track_map())
        put(name + ".trg", track_objects())  # traffic spawners only; no animation names
    # Object sprites (.png + .dat, as the .trg names no animations): one unused 8x8 frame.
    sheet("int_spr", [(8, 8, 0xC0C0C0, 0, 0)])
    sheet("iso_spr", [(8, 8, 0xC0C0C0, 0, 0)])


WRITERS = [write_texts, write_font, write_sounds, write_startup_art, write_menu_art, write_race_art,
           write_trig, write_cars, write_tracks]


def main():
    os.makedirs(OUT, exist_ok=True)
    for writer in WRITERS:
        writer()
    for name, size in WRITTEN:
        print("%8d  %s" % (size, name))


if __name__ == "__main__":
    main()
