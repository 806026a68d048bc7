#!/usr/bin/env python3
"""Writes the binary resources (data.bin, <id>.dat, PNGs, M3G, MIDI) into ../resources.
Placeholder art: plain fills. Layouts: /work/notes/resources.md. Python 3 standard library only."""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'resources')
os.makedirs(os.path.join(OUT, 'f'), exist_ok=True)

def put(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)

def png(w, h, rgb):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    row = b'\0' + bytes(rgb) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))

GREY, WHITE = (128, 128, 128), (255, 255, 255)

# ---- sprite sheets; list index = image slot = PNG id: (fill, [(sprite id, w, h)]) ----
SHEETS = [
    (GREY, [(i, 16, 16) for i in (32, 36, 40, 44, 56, 60, 66, 70, 76)]),
    (GREY, [(i, 16, 16) for i in (2, 6, 10, 14)]),
    (GREY, [(124, 128, 64), (130, 128, 64), (142, 128, 64), (148, 8, 8), (230, 64, 32), (270, 80, 48), (356, 16, 24)]
     + [(i, 32, 24) for i in range(184, 225, 4)]
     + [(i, 16, 16) for i in (152, 156, 160, 166, 174, 234, 238, 242, 246, 250, 254, 258, 262, 266, 274)]
     + [(i, 32, 32) for i in (280, 284, 288, 292, 296, 302, 306, 310, 316, 320, 324, 330, 334, 338, 342, 346, 350)]),
    (GREY, [(136, 240, 320)]),
    ((96, 128, 192), [(i, 128, 64) for i in (82, 88, 94, 100, 106, 112, 118)]),
]
FONTS = [(579, 7, 14), (584, 5, 11)]          # group id, glyph width, glyph height (line height = h + 2)
GLYPHS = range(31, 182)                       # codes the glyph mapping gives (mapCharCode: 32..181)
L = [0] * 624
IMG, DREC = 600, 614                          # image records (2 ints each), data records (1 int each)

def hl(hi, lo):
    return ((hi & 0xffff) << 16) | (lo & 0xffff)

def sheet(slot, fill, sprites):
    L[IMG + 2 * slot], L[IMG + 2 * slot + 1] = hl(slot, 0), slot
    x = y = rowh = sw = 0
    for sid, w, h in sprites:
        if x + w > 256:
            x, y, rowh = 0, y + rowh, 0
        L[sid], L[sid + 1], L[sid + 2], L[sid + 3] = 0, hl(w, h), hl(IMG + 2 * slot, x), hl(y, 0)
        x, rowh, sw = x + w, max(rowh, h), max(sw, x + w)
    for d in ('', 'f/'):
        put('%s%d.png' % (d, slot), png(sw, y + rowh, fill))

for slot, (fill, sprites) in enumerate(SHEETS):
    sheet(slot, fill, sprites)
glyphs = {}
for k, (gid, gw, gh) in enumerate(FONTS):
    slot, sid, cand = 5 + k, 590 + 4 * k, 618 + 3 * k
    sheet(slot, WHITE, [(sid, 16 * gw, 10 * gh)])
    L[gid], L[gid + 1] = hl(0, gh), cand + 2          # line height - 2; colour list
    L[cand], L[cand + 1], L[cand + 2] = hl(255, 255), hl(255, sid), hl(1, cand)
    glyphs[gid] = bytes(6) + b''.join(struct.pack('<HHBBH', (i % 16) * gw, (i // 16) * gh, gw, gh, 0)
                                     for i in range(len(GLYPHS)))

# ---- data: .dat blobs and their entries (entry = offset, length<<16 | record) ----
def dat(n, entries):
    blob = b''
    L[DREC + n] = hl(n, 0)
    for ids, data in entries:
        for i in ids:
            L[i], L[i + 1] = len(blob), hl(len(data), DREC + n)
        blob += data
    put('%d.dat' % n, struct.pack('>i', len(blob)) + blob)

def shorts(*v):
    return struct.pack('<%dh' % len(v), *v)

exp_t = b''.join(struct.pack('<i', round(65536 * math.exp(-i / 4.0))) for i in range(257))
sin_t = shorts(*[round(16384 * math.sin(2 * math.pi * i / 256)) for i in range(257)])
dat(0, [((425,), exp_t), ((428,), glyphs[579]), ((431,), glyphs[584]), ((434,), sin_t)])

def midi(notes, prog):
    ev = bytes([0, 0xC0, prog])
    for n in notes:
        ev += bytes([0, 0x90, n, 100, 48, 0x80, n, 0])
    ev += b'\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev

dat(1, [((397,), midi([72], 0)), ((400,), midi([60, 64], 0)), ((403,), midi([60, 64, 67, 72], 0)),
        ((406,), midi([48], 81)), ((409,), midi([67, 72, 76], 56))])

# car data: 9 tagged records; tag 1 wheels (w, x, y, z), tag 2 lights (w, x, y, z), tag 3 one point; 1/1024 units
car = b''.join(shorts(1, 307, x, y, 307) for x, y in ((-768, 1331), (768, 1331), (-768, -1229), (768, -1229)))
car += b''.join(shorts(2, 0, x, y, 614) for x, y in ((-614, 2048), (614, 2048), (-614, -2048), (614, -2048)))
dat(2, [((412, 414, 416, 418, 420, 422), car + shorts(3, 307, -2150, 205))])

# track: CCW circle, radius 300 units, centre x 500 units (arcade places AI cars 1000 / (|point 0| >> 8) = 14 points ahead;
# at x 1300 the wheels find no face),
# 97 points (last = first), road half width 6 units; 1/256 units
N, R, CX = 97, 76800, 128000
pts = [(CX + round(R * math.cos(2 * math.pi * k / (N - 1))), round(R * math.sin(2 * math.pi * k / (N - 1)))) for k in range(N)]
def heading(k):
    a, b = pts[min(k, N - 2)], pts[min(k, N - 2) + 1]
    return round(math.atan2(a[1] - b[1], a[0] - b[0]) * 32768 / math.pi) & 0xffff
def name(s):
    return bytes([len(s)]) + s.encode()
def triples(ks, z):  # k None = the circle's centre, off the road
    return shorts(len(ks)) + b''.join(shorts(*[c // 16 for c in (pts[k] if k is not None else (CX, 0))], z) for k in ks)
model = (shorts(1) + name('tarmac.png') + shorts(1, 1, 1) + shorts(0, 0, 256, 1, 1)
         + shorts(1024, 256, 0, 0, 256) + shorts(-1024, 256, 0, 0, 256)
         + shorts((N - 1) // 4 * 3, 1) + shorts(0, 1, 1, 0, 0, N, 5)
         + b''.join(struct.pack('<iiihh', x, y, 0, 1536, 0) for x, y in pts))
path = shorts(N) + b''.join(shorts(x // 16, y // 16, heading(k) - (heading(k) >> 15 << 16)) for k, (x, y) in enumerate(pts))
RALLY = [  # mesh set, objects, boxes, path nodes, splits, pace notes, checkpoints
    (439, 445, 437, 451, 447, 443, 441), (454, 466, 460, 468, 462, 458, 456), (471, 483, 477, 485, 479, 475, 473),
    (488, 498, 502, 504, 494, 500, 490), (507, 519, 513, 521, 515, 511, 509), (538, 528, 530, 536, 532, 526, 524),
    (551, 553, 545, 555, 547, 543, 541), (560, 570, 558, 572, 566, 564, 562)]
cols = list(zip(*RALLY))
dat(3, [(cols[0], model), (cols[1], shorts(0)), (cols[2], b'\0'), (cols[3], path),
        (cols[4], triples((32, 64, None), 0)), (cols[5], triples((12, 36, 60, 84), 32)), (cols[6], triples((24, 48, 72), 16))])
put('data.bin', struct.pack('>i', 4 * len(L)) + struct.pack('>%di' % len(L), *[v - (v >> 31 << 32) for v in L]))

# ---- M3G: uncompressed, header section then one section (object 1 = header); n meshes sharing one textured appearance ----
def m3g(n):
    o3d = struct.pack('<III', 0, 0, 0)
    tr = b'\0\0'
    objs = [(10, o3d + bytes([99, 0]) + struct.pack('<III', 4, 4, 0) + struct.pack('<I', 48) + bytes([200] * 48)),
            (17, o3d + tr + struct.pack('<I', 2) + bytes([255, 255, 255, 228, 241, 241, 208, 210])),
            (3, o3d + bytes([0]) + struct.pack('<IIIIII', 0, 0, 0, 0, 1, 3)),
            (20, o3d + bytes([2, 3, 0]) + struct.pack('<H', 3) + shorts(-256, 0, 0, 256, 0, 0, 0, 0, -256)),
            (21, o3d + bytes([255] * 4) + struct.pack('<I3ffIII', 5, 0, 0, 0, 1 / 256, 0, 0, 0)),
            (11, o3d + bytes([0]) + struct.pack('<III', 0, 1, 3))]
    objs += [(14, o3d + tr + bytes([1, 1, 255]) + struct.pack('<i', -1) + b'\0' + struct.pack('<IIII', 6, 1, 7, 4))] * n
    def section(body):
        return bytes([0]) + struct.pack('<II', len(body) + 13, len(body)) + body + struct.pack('<I', zlib.adler32(body))
    body = b''.join(bytes([t]) + struct.pack('<I', len(d)) + d for t, d in objs)
    size = 12 + 30 + len(body) + 13      # identifier, header section, object section
    head = b'\0' + struct.pack('<I', 12) + bytes([1, 0, 0]) + struct.pack('<II', size, size) + b'\0'
    return b'\xabJSR184\xbb\r\n\x1a\n' + section(head) + section(body)

CARS = ('citroenc4', 'focusrs', 'subaru', 'munchis_focus', 'stobart_focus', 'citroenxsara')
for f in ['world_map', 'map_indicator', 'map_crosshair', 'main_menu_button', 'main_menu_selection', 'wheel_coupe',
          'car_reflection', 'obj_a', 'obj_b', 'obj_c', 'obj_d', 'mc_ext', 'norway_ext', 'mexico_ext', 'greece_ext',
          'fin_ext', 'NZ_ext', 'sp_ext', 'wls_fence', 'lights'] + ['car_' + c + a for c in CARS for a in ('', '_ai')]:
    put(f + '.m3g', m3g(3 if f == 'lights' else 1))
    put(f + '_texture.png', png(64, 64, GREY))

for f in ('continue', 'championship', 'arcade', 'iplaylounge', 'options', 'moregames', 'leaderboard', 'help', 'about', 'exit'):
    put('ui_main_%s.png' % f, png(64, 64, GREY))
for f in ('pointer_01', 'pointer_02', 'pointer_03', 'pointer_04', 'a_flash1', 'a_flash2', 'location_icong',
          'location_iconr', 'smoke', 'snow_dust', 'dust', 'mud', 'water_splash', 'tarmac'):
    put(f + '.png', png(32, 32, GREY))
