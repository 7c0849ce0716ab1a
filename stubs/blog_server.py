#!/usr/bin/env python3
"""Stand-in for the blog's API, which can't be had here: serves the calls that ApiService makes.

GET  /api/posts?filterType=category&filterSlug=SLUG&page=P&pageSize=N  posts of a category, newest
     first, read anew from posts.json on each request, paged, with page and pages in the reply.
GET  /api/likes?cid=CID   the like count kept for a cid.
POST /api/like (form id, cid)   adds a like and replies with the new count.
The port is the first argument, or PORT, or 8765.
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "posts.json")
likes = {}


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body):
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def like_reply(self, cid):
        if not cid:
            return self.reply(400, {"status": "error", "message": "cid is required"})
        self.reply(200, {"status": "success", "data": {"cid": cid, "likes": likes.get(cid, 0)}})

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/api/likes":
            return self.like_reply(q.get("cid"))
        if url.path != "/api/posts":
            return self.reply(404, {"status": "error", "message": "not found"})
        with open(DATA, encoding="utf-8") as f:
            posts = json.load(f)
        if q.get("filterType") == "category":
            posts = [p for p in posts if p.get("category") == q.get("filterSlug")]
        posts.sort(key=lambda p: int(p.get("created", 0)), reverse=True)
        page, size = max(int(q.get("page", 1)), 1), max(int(q.get("pageSize", 10)), 1)
        pages = max((len(posts) + size - 1) // size, 1)
        data_set = posts[(page - 1) * size:page * size]
        self.reply(200, {"status": "success", "data": {
            "page": page, "pageSize": size, "pages": pages, "count": len(posts), "dataSet": data_set}})

    def do_POST(self):
        length = int(self.headers.get("Content-Length", 0))
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode()).items()}
        if urlparse(self.path).path != "/api/like":
            return self.reply(404, {"status": "error", "message": "not found"})
        cid = form.get("cid")
        if cid:
            likes[cid] = likes.get(cid, 0) + 1
        self.like_reply(cid)


if __name__ == "__main__":
    port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("PORT", 8765))
    print(f"blog stand-in on http://127.0.0.1:{port}/", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
