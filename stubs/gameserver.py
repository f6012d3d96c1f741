"""Plain stand-in for the game's online server, for local runs and tests only.

This is not the real service. It speaks the binary protocol of the game's client
(unnamed/GameRoomTask.java) and answers only from what it keeps in memory, computed
from the requests it has received: users and their nicknames, each user's best score,
the ratings sent, and a list of game titles given at start-up (--title, repeatable; none
without it).

Request: an HTTP POST (any path). The body is what a Java DataOutputStream writes
(big-endian; UTF = u16 length + modified UTF-8):
    int 90001, UTF userId, int deviceId, int gameId, UTF userKey, int 0, int category,
    UTF command, then the command's arguments.
Reply: HTTP 200 with an envelope the client skips (long time ms, int 90001, UTF command,
int category), then the command's payload. A malformed body or unknown command gets 400 or 404.

Run: python3 stubs/gameserver.py [--port 8642] [--title "Road Kings" --title ...]
"""
import argparse
import io
import struct
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MAGIC = 90001


class Malformed(Exception):
    pass


class Reader:
    """Reads what a Java DataOutputStream wrote."""

    def __init__(self, data):
        self.buf = io.BytesIO(data)

    def take(self, n):
        b = self.buf.read(n)
        if len(b) != n:
            raise Malformed("body ends early")
        return b

    def int(self):
        return struct.unpack(">i", self.take(4))[0]

    def utf(self):
        raw = self.take(struct.unpack(">H", self.take(2))[0])
        try:  # modified UTF-8: NUL is C0 80, supplementary chars are surrogate pairs
            s = raw.replace(b"\xc0\x80", b"\x00").decode("utf-8", "surrogatepass")
            return s.encode("utf-16", "surrogatepass").decode("utf-16")
        except UnicodeError as e:
            raise Malformed("bad UTF: %s" % e)

    def at_end(self):
        return self.buf.tell() == len(self.buf.getbuffer())


class Writer:
    """Writes what a Java DataInputStream reads."""

    def __init__(self):
        self.parts = []

    def int(self, v):
        self.parts.append(struct.pack(">i", v))

    def long(self, v):
        self.parts.append(struct.pack(">q", v))

    def utf(self, s):
        units = s.encode("utf-16-le", "surrogatepass")
        out = bytearray()
        for unit in struct.unpack("<%dH" % (len(units) // 2), units):
            if unit == 0:
                out += b"\xc0\x80"
            else:
                out += chr(unit).encode("utf-8", "surrogatepass")
        if len(out) > 0xFFFF:
            raise ValueError("string too long for writeUTF")
        self.parts.append(struct.pack(">H", len(out)) + bytes(out))

    def data(self):
        return b"".join(self.parts)


class State:
    """Everything the server knows, built from the requests it received."""

    def __init__(self, titles):
        self.lock = threading.Lock()
        self.titles = list(titles)
        self.users = set()     # every userId that has sent a request
        self.nicknames = {}    # userId -> nickname (REGISTERUSER's first string)
        self.best = {}         # (gameId, userId) -> (score, order it was reached)
        self.ratings = {}      # (gameId, userId) -> last rating
        self.order = 0

    def display_name(self, user):
        return self.nicknames.get(user, user)

    def ranking(self, game):
        rows = [(score, seq, user) for (g, user), (score, seq) in self.best.items() if g == game]
        rows.sort(key=lambda r: (-r[0], r[1]))  # highest first, earlier holder wins a tie
        return [(user, score) for score, seq, user in rows]

    def rank_of(self, game, user):
        for i, (u, _) in enumerate(self.ranking(game)):
            if u == user:
                return i + 1
        return 0


def handle(state, body):
    """Returns (HTTP status, reply body) for one request body."""
    r = Reader(body)
    try:
        if r.int() != MAGIC:
            return 400, b"bad protocol number"
        user, _device, game, _language = r.utf(), r.int(), r.int(), r.utf()
        r.int()  # always 0 in the client
        category, command = r.int(), r.utf()
        if not user:
            return 400, b"empty user id"
        w = Writer()
        w.long(int(time.time() * 1000))
        w.int(MAGIC)
        w.utf(command)
        w.int(category)
        with state.lock:
            known = user in state.users
            if command == "LookupUserProp":
                prop = r.utf()
                if prop != "nickname":
                    return 400, b"unknown property"
                end(r)
                if user in state.nicknames:
                    w.int(1)
                    w.utf(state.nicknames[user])
                elif known:
                    w.int(0)
                    w.utf("user %s has no nickname" % user)
                else:
                    w.int(-40)
                    w.utf("no such user %s" % user)
            elif command == "getHighScore":
                start, count, _filter = r.int(), r.int(), r.utf()
                end(r)
                if start < 0 or count < 0:
                    w.int(-1)
                else:
                    ranking = state.ranking(game)
                    page = ranking[start:start + count]
                    w.int(len(ranking))                    # code, >= 0 is success
                    w.utf("game %d" % game)                # skipped by readTable
                    w.int(len(ranking))                    # skipped
                    w.int(state.rank_of(game, user))       # the player's rank, 0 = not ranked
                    w.int(start)                           # skipped
                    w.int(len(page))
                    for i, (u, score) in enumerate(page):
                        w.int(start + i + 1)
                        w.utf(state.display_name(u))
                        w.int(score)
                        w.utf(u)
            elif command == "M7RecommendGame":
                end(r)
                w.int(len(state.titles))
                if state.titles:
                    w.int(len(state.titles))
                    for t in state.titles:
                        w.utf(t)
            elif command == "REGISTERUSER":
                nickname = r.utf()
                if not r.at_end():
                    r.utf()  # a second string (digits typed by the player), not sent by IPC phones
                end(r)
                holder = next((u for u, n in state.nicknames.items()
                               if n.lower() == nickname.lower() and u != user), None)
                if not nickname.strip():
                    w.int(-1)
                    w.utf("empty nickname")
                elif holder is not None:
                    w.int(-2)
                    w.utf("nickname %s is taken" % nickname)
                else:
                    state.nicknames[user] = nickname
                    w.int(1)
                    w.utf("registered as %s" % nickname)
            elif command == "addHighScore":
                score, _name, _uid = r.int(), r.utf(), r.utf()
                end(r)
                if score < 0:
                    w.int(-1)
                    w.utf("invalid score %d" % score)
                else:
                    old = state.best.get((game, user))
                    if old is None or score > old[0]:
                        state.order += 1
                        state.best[(game, user)] = (score, state.order)
                    best = state.best[(game, user)][0]
                    rank = state.rank_of(game, user)
                    w.int(rank)
                    w.utf("best %d, rank %d" % (best, rank))
            elif command == "RATEGAME":
                rating = r.int()
                end(r)
                if 0 <= rating <= 10:
                    state.ratings[(game, user)] = rating
                    w.int(state.ratings[(game, user)])  # the client wants its rating echoed
                else:
                    w.int(-1)
            else:
                return 404, ("unknown command %s" % command).encode("utf-8", "replace")
            state.users.add(user)  # only a well-formed request makes a user known
        return 200, w.data()
    except (Malformed, ValueError) as e:
        return 400, str(e).encode("utf-8", "replace")


def end(r):
    if not r.at_end():
        raise Malformed("extra bytes after the arguments")


class Handler(BaseHTTPRequestHandler):
    state = None

    def read_body(self):
        length = self.headers.get("Content-Length")
        if length is None:  # HttpURLConnection buffers a POST body and always sends this
            raise LookupError("no Content-Length")
        if int(length) < 0:
            raise ValueError("negative Content-Length")
        return self.rfile.read(int(length))

    def do_POST(self):
        try:
            body = self.read_body()
        except LookupError as e:
            return self.reply(411, str(e).encode())
        except ValueError as e:
            return self.reply(400, ("bad body: %s" % e).encode())
        status, data = handle(self.state, body)
        self.reply(status, data)

    def do_GET(self):
        self.reply(405, b"POST only")

    def reply(self, status, data):
        self.send_response(status)
        self.send_header("Content-Type", "application/octet-stream" if status == 200 else "text/plain")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main(argv=None):
    p = argparse.ArgumentParser(description="Stand-in for the game's online server (local use only).")
    p.add_argument("--port", type=int, default=8642, help="port on 127.0.0.1; 0 picks a free one")
    p.add_argument("--title", action="append", help="a recommended game title (repeatable)")
    args = p.parse_args(argv)
    Handler.state = State(args.title or [])
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("listening on 127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    sys.exit(main())
