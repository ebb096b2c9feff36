#!/usr/bin/env python3
"""Stand-in for the app's outside download servers (bank market, update server), for manual runs.

A plain static file server (python3 stdlib) on 127.0.0.1 that serves the files kept in
stubs/static/: a bank market index (static/index.json, the format BankMarket.market reads from a
source), the banks it lists (static/banks/*.json), an update manifest (static/update/manifest.json,
version 0.6.0 / code 52, newer than the app's 0.5.0 / 47) and a small APK placeholder it points at,
and public holidays (static/holidays/2026.json, the holiday data format HolidayService parses).
The data files name port 8765; start it with:  python3 stubs/static_server.py [port]
"""
import functools, http.server, os, sys

port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
root = os.path.join(os.path.dirname(os.path.abspath(__file__)), "static")
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=root)
handler.func.extensions_map = {**handler.func.extensions_map, ".json": "application/json; charset=utf-8",
                               ".apk": "application/vnd.android.package-archive"}
with http.server.ThreadingHTTPServer(("127.0.0.1", port), handler) as server:
    print(f"serving {root} on http://127.0.0.1:{port}/", flush=True)
    server.serve_forever()
