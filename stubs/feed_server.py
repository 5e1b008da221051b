#!/usr/bin/env python3
"""Stand-in feed server for local runs and tests (not part of the app).

Serves the sample feeds in stubs/feeds/*.xml (RSS 2.0, Atom, RDF and a podcast RSS) at
http://127.0.0.1:8765/<name>.xml and a small generated MP3 (silent frames, about 200 kB) at
/media/<any>.mp3, with Range support, sent in paced chunks (about 4 s) as over a real network, so
a download's progress shows and a pause lands before its end. Start: python3 stubs/feed_server.py [--port N]
"""
import argparse
import os
import re
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FEEDS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "feeds")
# 480 MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, 417 bytes each) of silence: about 12 s.
MEDIA = (b"\xff\xfb\x90\x64" + bytes(413)) * 480


class Handler(BaseHTTPRequestHandler):
    def do_HEAD(self):
        self.do_GET(body=False)

    def do_GET(self, body=True):
        path = self.path.split("?")[0]
        name = os.path.basename(path)
        if path.startswith("/media/") and name.endswith(".mp3"):
            data, ctype = MEDIA, "audio/mpeg"
        elif re.fullmatch(r"/[\w-]+\.xml", path) and os.path.isfile(os.path.join(FEEDS, name)):
            with open(os.path.join(FEEDS, name), "rb") as f:
                data, ctype = f.read(), "application/xml; charset=utf-8"
        else:
            self.send_error(404)
            return
        status, start, end = 200, 0, len(data) - 1
        m = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", ""))
        if m and (m.group(1) or m.group(2)):
            if m.group(1):
                start = int(m.group(1))
                end = min(int(m.group(2)), end) if m.group(2) else end
            else:
                start = max(0, len(data) - int(m.group(2)))
            if start > end:
                self.send_response(416)
                self.send_header("Content-Range", "bytes */%d" % len(data))
                self.end_headers()
                return
            status = 206
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Accept-Ranges", "bytes")
        self.send_header("Content-Length", str(end - start + 1))
        if status == 206:
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, len(data)))
        self.end_headers()
        if body:
            step = 4096 if ctype == "audio/mpeg" else len(data)
            for i in range(start, end + 1, step):
                self.wfile.write(data[i:min(i + step, end + 1)])
                if ctype == "audio/mpeg":
                    time.sleep(0.08)

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="Stand-in feed server")
    parser.add_argument("--port", type=int, default=8765)
    port = parser.parse_args().port
    print("feed stand-in on http://127.0.0.1:%d/" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
