#!/usr/bin/env python3
"""Stand-in crash-upload receiver for manual runs (python3 stdlib only).

Listens on 127.0.0.1 and stores every zip POSTed to it (any path) as a file in the output folder,
the way the app's crash upload (Diag.uploadPendingCrash, endpoint set by PUT /api/device/crash)
sends a crash report. With --token, a request must carry "Authorization: Bearer TOKEN".

    python3 stubs/crash_receiver.py --port 8097 --dir crash-reports [--token SECRET]
"""
import argparse
import io
import json
import os
import time
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8097)
    parser.add_argument("--dir", default="crash-reports")
    parser.add_argument("--token", default="")
    args = parser.parse_args()
    os.makedirs(args.dir, exist_ok=True)
    counter = [0]

    class Handler(BaseHTTPRequestHandler):
        def reply(self, code, body):
            data = json.dumps(body).encode()
            self.send_response(code)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_POST(self):
            if args.token and self.headers.get("Authorization", "") != "Bearer " + args.token:
                return self.reply(401, {"error": "unauthorized"})
            body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            if not zipfile.is_zipfile(io.BytesIO(body)):
                return self.reply(400, {"error": "not a zip"})
            counter[0] += 1
            name = "crash-%s-%d.zip" % (time.strftime("%Y%m%d-%H%M%S"), counter[0])
            with open(os.path.join(args.dir, name), "wb") as out:
                out.write(body)
            print("stored %s (%d bytes, version %s, model %s)" % (
                name, len(body), self.headers.get("X-App-Version"), self.headers.get("X-Device-Model")), flush=True)
            self.reply(200, {"ok": True, "file": name})

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("crash receiver on http://127.0.0.1:%d/ -> %s" % (args.port, os.path.abspath(args.dir)), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
