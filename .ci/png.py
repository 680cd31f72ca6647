#!/usr/bin/env python3
"""png.py FILE WIDTH HEIGHT RRGGBB[AA]: writes a solid placeholder PNG."""
import sys, zlib, struct
f, w, h, c = sys.argv[1], int(sys.argv[2]), int(sys.argv[3]), sys.argv[4]
px = bytes.fromhex(c if len(c) == 8 else c + "ff")
raw = b"".join(b"\0" + px * w for _ in range(h))
chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
open(f, "wb").write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
                    + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))
