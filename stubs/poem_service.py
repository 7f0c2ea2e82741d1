#!/usr/bin/env python3
"""Stand-in for the shared poem service: a small Supabase-style REST server (PostgREST filters)
that the app's PoemService reads. The real service can't be had here, so this one serves its own
data file, poems.json, on 127.0.0.1 at the port that src/main/assets/backend.json names.

  GET /rest/v1/poets?select=id,poems_count&name=eq.<name>
  GET /rest/v1/poems?select=...&author_id=eq.<id>&order=title,id&limit=50&offset=N
      [&or=(title.ilike."%...%",content.ilike."%...%")]

A request without the apikey of backend.json gets 401; a bad filter 400. Standard library only.
"""
import json
import os
import re
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlsplit, parse_qsl

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "..", "src", "main", "assets", "backend.json"), encoding="utf-8") as f:
    BACKEND = json.load(f)
with open(os.path.join(HERE, "poems.json"), encoding="utf-8") as f:
    DATA = json.load(f)
# Computed columns; the others that the data file leaves out (summary, appreciation) are null.
for poet in DATA["poets"]:
    poet["poems_count"] = sum(1 for p in DATA["poems"] if p["author_id"] == poet["id"])
for poem in DATA["poems"]:
    poem["paragraphs"] = poem["content"].split("\n")
COLUMNS = {"poets": {"id", "name", "poems_count"},
           "poems": {"id", "author_id", "title", "form", "content", "paragraphs", "summary", "appreciation"}}


class BadRequest(Exception):
    pass


def split_top(text):
    """Splits a PostgREST logic tree's inside on commas outside quotes and parentheses."""
    parts, depth, quoted, escaped, start = [], 0, False, False, 0
    for i, c in enumerate(text):
        if escaped:
            escaped = False
        elif c == "\\" and quoted:
            escaped = True
        elif c == '"':
            quoted = not quoted
        elif not quoted and c == "(":
            depth += 1
        elif not quoted and c == ")":
            depth -= 1
        elif not quoted and depth == 0 and c == ",":
            parts.append(text[start:i])
            start = i + 1
    parts.append(text[start:])
    return parts


def unquote(value):
    """A double-quoted value drops its quotes, and a backslash keeps the character after it."""
    if len(value) >= 2 and value[0] == value[-1] == '"':
        return re.sub(r"\\(.)", r"\1", value[1:-1], flags=re.S)
    return value


def like_regex(pattern):
    """LIKE: % is any run, _ any one character, a backslash makes the next one literal."""
    out, chars = [], iter(pattern)
    for c in chars:
        if c == "\\":
            out.append(re.escape(next(chars, "\\")))
        elif c == "%":
            out.append(".*")
        elif c == "_":
            out.append(".")
        else:
            out.append(re.escape(c))
    return "".join(out)


def condition(column, expression):
    """A filter such as eq.value or ilike."pattern" on one column, as a test of a row."""
    op, _, raw = expression.partition(".")
    value = unquote(raw)
    if op == "eq":
        return lambda row: str(row.get(column)) == value
    if op in ("like", "ilike"):
        rx = re.compile(like_regex(value), re.S | (re.I if op == "ilike" else 0))
        return lambda row: rx.fullmatch(str(row.get(column, ""))) is not None
    raise BadRequest("unknown operator " + op)


def logic(kind, tree):
    """or=(a.op.v,b.op.v) and and=(...), nested trees included."""
    if not (tree.startswith("(") and tree.endswith(")")):
        raise BadRequest("malformed logic tree")
    tests = []
    for part in split_top(tree[1:-1]):
        m = re.match(r"^(or|and)(\(.*\))$", part, re.S)
        if m:
            tests.append(logic(m.group(1), m.group(2)))
        else:
            column, _, expression = part.partition(".")
            tests.append(condition(column, expression))
    join = any if kind == "or" else all
    return lambda row: join(t(row) for t in tests)


def query(table, params):
    tests, select, order, limit, offset = [], None, [], None, 0
    for key, value in params:
        if key == "select":
            select = [c.strip() for c in value.split(",")]
        elif key == "order":
            order = [c.split(".") for c in value.split(",")]
        elif key == "limit":
            limit = int(value)
        elif key == "offset":
            offset = int(value)
        elif key in ("or", "and"):
            tests.append(logic(key, value))
        else:
            tests.append(condition(key, value))
    found = [r for r in DATA[table] if all(t(r) for t in tests)]
    for column, *direction in reversed(order):
        found.sort(key=lambda r: str(r.get(column, "")), reverse=direction[:1] == ["desc"])
    found = found[offset:] if limit is None else found[offset:offset + limit]
    if select and select != ["*"]:
        missing = [c for c in select if c not in COLUMNS[table]]
        if missing:
            raise BadRequest("unknown column " + missing[0])
        found = [{c: r.get(c) for c in select} for r in found]
    return found


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        table = url.path.removeprefix("/rest/v1/")
        if self.headers.get("apikey") != BACKEND["anonKey"]:
            return self.answer(401, {"message": "No API key found in request"})
        if table not in ("poets", "poems"):
            return self.answer(404, {"message": "relation does not exist"})
        try:
            self.answer(200, query(table, parse_qsl(url.query, keep_blank_values=True)))
        except (BadRequest, ValueError) as error:
            self.answer(400, {"message": str(error)})

    def answer(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = urlsplit(BACKEND["url"]).port
    print(f"poem service stand-in on http://127.0.0.1:{port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
