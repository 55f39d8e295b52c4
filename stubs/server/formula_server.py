#!/usr/bin/env python3
"""Stand-in for the app's formula server (a PHP server that can't be had here).

Serves, with Python's standard library only, the endpoints of RestApi.java on the host and port of
base_api_url in src/main/res/values/strings.xml, until stopped. Categories and formulas live in
memory, seeded from data.json beside this file: one store for the default endpoints (rf_api/,
post_*_n.php, post_formula.php) and one for their Russian twins (rf_ru/, *_ru.php). Text that the
app URL-decodes is sent URL-encoded; category titles go as they are. Posted pictures are kept and
served under img/.
"""
import json
import os
import threading
import xml.etree.ElementTree as ElementTree
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
STRINGS = os.path.join(HERE, "..", "..", "src", "main", "res", "values", "strings.xml")
PAGE = 30
ENCODED = ("title", "runes", "description", "author")

BASE_URL = next(s.text for s in ElementTree.parse(STRINGS).getroot() if s.get("name") == "base_api_url")
with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    STORES = json.load(f)
with open(os.path.join(HERE, "placeholder.png"), "rb") as f:
    IMAGES = {"placeholder.png": f.read()}
LOCK = threading.Lock()

def encoded(item, keys):
    """The fields the app reads, text URL-encoded as the app decodes it, img as a full URL."""
    out = {k: quote(item[k], safe="") if k in ENCODED else item[k] for k in keys}
    if "img" in out:
        out["img"] = BASE_URL + "img/" + item["img"]
    return out


def number(value):
    try:
        return int(value)
    except (TypeError, ValueError):
        return None


def categories(store, q):
    return 200, [{"_id": c["_id"], "title": c["title"]} for c in store["categories"]]


def formula(store, q):
    found = [f for f in store["formulas"] if f["_id"] == number(q.get("id"))]
    if not found:
        return 404, {"error": True, "body": "No such formula"}
    out = encoded(found[0], ("_id", "category", "title", "runes", "description", "img", "author"))
    out["comments"] = [{"_id": c["_id"], "author": quote(c["author"], safe=""),
                        "message": quote(c["message"], safe="")} for c in found[0]["comments"]]
    return 200, out


def page(rows, start):
    start = max(number(start) or 0, 0)
    return 200, [encoded(f, ("_id", "category", "title", "img")) for f in rows[start:start + PAGE]]


def in_category(store, q):
    rows = [f for f in store["formulas"] if f["category"] == number(q.get("category"))]
    return page(sorted(rows, key=lambda f: f["_id"]), q.get("startFrom"))


def latest(store, q):
    return page(sorted(store["formulas"], key=lambda f: -f["_id"]), q.get("start"))


def comment(store, q):
    missing = [k for k in ("to_formula", "author", "message") if not q.get(k)]
    if missing:
        return 400, {"error": True, "body": "Missing " + ", ".join(missing)}
    found = [f for f in store["formulas"] if f["_id"] == number(q["to_formula"])]
    if not found:
        return 404, {"error": True, "body": "No such formula"}
    comments = found[0]["comments"]
    comments.append({"_id": max([c["_id"] for c in comments], default=0) + 1,
                     "author": q["author"], "message": q["message"]})
    return 200, {"error": False, "body": "Comment added"}


def post_formula(store, q):
    missing = [k for k in ("image", "title", "category", "description") if not q.get(k)]
    if missing:
        return 400, {"error": True, "body": "Missing " + ", ".join(missing)}
    if number(q["category"]) not in [c["_id"] for c in store["categories"]]:
        return 400, {"error": True, "body": "No such category"}
    new_id = max([f["_id"] for f in store["formulas"]], default=0) + 1
    filename, data = q["image"]
    img = "%s-%d%s" % ("ru" if store is STORES["ru"] else "en", new_id, os.path.splitext(filename)[1])
    IMAGES[img] = data
    store["formulas"].append({"_id": new_id, "category": number(q["category"]), "title": q["title"],
                              "runes": q.get("runes", ""), "author": q.get("author", ""),
                              "description": q["description"], "img": img, "comments": []})
    return 200, {"error": False, "body": "Formula added"}


# path -> (store, handler)
ROUTES = {}
for lang, prefix, post_comment, post in (("en", "rf_api/", "post_comm_rf_n.php", "post_formula.php"),
                                         ("ru", "rf_ru/", "post_comm_rf_ru.php", "post_formula_ru.php")):
    ROUTES.update({
        prefix + "get_cat_n.php": (lang, categories),
        prefix + "get_formula_n.php": (lang, formula),
        prefix + "get_rf_list_n.php": (lang, in_category),
        prefix + "get_latest_n.php": (lang, latest),
        post_comment: (lang, comment),
        post: (lang, post_formula),
    })


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        path = url.path.lstrip("/")
        if path.startswith("img/") and path[4:] in IMAGES:
            return self.reply(200, IMAGES[path[4:]], "image/png")
        self.route(path, {k: v[0] for k, v in parse_qs(url.query).items()})

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        kind = self.headers.get("Content-Type", "")
        if kind.startswith("multipart/"):
            message = BytesParser(policy=HTTP).parsebytes(
                b"Content-Type: " + kind.encode() + b"\r\n\r\n" + body)
            fields = {}
            for part in message.iter_parts():
                name = part.get_param("name", header="content-disposition")
                data = part.get_payload(decode=True)
                fields[name] = (part.get_filename(), data) if part.get_filename() else data.decode("utf-8")
        else:
            fields = {k: v[0] for k, v in parse_qs(body.decode("utf-8")).items()}
        self.route(urlsplit(self.path).path.lstrip("/"), fields)

    def route(self, path, query):
        if path not in ROUTES:
            return self.reply(404, json.dumps({"error": True, "body": "Not found"}).encode())
        lang, handler = ROUTES[path]
        with LOCK:
            status, answer = handler(STORES[lang], query)
        self.reply(status, json.dumps(answer, ensure_ascii=False).encode("utf-8"))

    def reply(self, status, data, kind="application/json; charset=utf-8"):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    url = urlsplit(BASE_URL)
    server = ThreadingHTTPServer((url.hostname, url.port), Handler)
    print("Formula server stand-in on", BASE_URL, flush=True)
    server.serve_forever()
