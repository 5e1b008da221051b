#!/usr/bin/env python3
"""Forum server STAND-IN for the app's Forum module (not a real forum; python3 stdlib only).

Answers the forum's XML-RPC methods (the mobiquo protocol the app's client speaks) at
http://127.0.0.1:8766/mobiquo.php from in-memory data seeded from stubs/forum_seed.json: forums,
topics, users with passwords, subscriptions and conversations. Login sets a session cookie; calls
that need it answer result false with a result_text, as the real protocol does. It also serves the
topic and conversation pages that the app opens (/viewtopic.php, /ucp.php) and the link forum's page.
Usage: python3 stubs/forum_server.py [--port 8766] [--seed stubs/forum_seed.json]
"""
import argparse
import datetime
import html
import json
import os
import secrets
import urllib.parse
from http.cookies import SimpleCookie
from xmlrpc.server import SimpleXMLRPCRequestHandler, SimpleXMLRPCServer

NOW = datetime.datetime.utcnow


class Forum:
    def __init__(self, seed, port):
        self.port = port
        self.config = seed["config"]
        self.users = {u["id"]: u for u in seed["users"]}
        self.forums = seed["forums"]
        self.topics = [dict(t) for t in seed["topics"]]
        start = datetime.datetime(2024, 3, 1)
        for forum_id, count in seed.get("filler", {}).items():
            for i in range(1, count + 1):
                self.topics.append({"id": "%s%03d" % (forum_id, i), "forum": forum_id, "author": "12"[i % 2],
                                    "title": "Help request %d" % i, "text": "Question number %d." % i,
                                    "time": (start + datetime.timedelta(hours=i)).isoformat()})
        for t in self.topics:
            t.setdefault("replies", [])
        self.read = {u: set(ids) for u, ids in seed.get("read", {}).items()}
        self.subs = {u: {"topics": set(s["topics"]), "forums": set(s["forums"])}
                     for u, s in seed.get("subscriptions", {}).items()}
        self.convs = [dict(c) for c in seed["conversations"]]
        for i in range(1, seed.get("filler_conversations", 0) + 1):
            self.convs.append({"id": str(600 + i), "subject": "Old message %d" % i, "participants": ["1", "2"],
                               "messages": [{"author": "12"[i % 2], "text": "Message %d." % i,
                                             "time": (start + datetime.timedelta(days=i)).isoformat()}]})
        self.sessions = {}
        self.session = None    # the user id of the request being answered
        self.new_cookie = None

    # helpers
    def _forum(self, forum_id):
        return next((f for f in self.forums if f["id"] == forum_id), None)

    def _user_by_name(self, name):
        return next((u for u in self.users.values() if u["name"].lower() == name.lower()), None)

    def _need_login(self):
        return None if self.session else error("You must be logged in to do that.")

    def _last_time(self, t):
        return max([t["time"]] + [r["time"] for r in t["replies"]])

    def _topic_struct(self, t):
        uid = self.session
        author = self.users[t["author"]]
        forum = self._forum(t["forum"])
        return {"forum_id": t["forum"], "forum_name": forum["name"].encode(), "topic_id": t["id"],
                "topic_title": t["title"].encode(), "topic_author_id": author["id"],
                "topic_author_name": author["name"].encode(), "icon_url": author.get("icon_url", ""),
                "short_content": t["text"][:100].encode(), "reply_number": len(t["replies"]),
                "view_number": t.get("views", 0), "is_closed": bool(t.get("closed")),
                "is_subscribed": bool(uid and t["id"] in self.subs.get(uid, {}).get("topics", ())),
                "new_post": bool(uid and t["id"] not in self.read.get(uid, ())),
                "timestamp": date(t["time"]), "last_reply_time": date(self._last_time(t))}

    def _page(self, topics, start, last):
        topics = sorted(topics, key=self._last_time, reverse=True)
        return {"result": True, "total_topic_num": len(topics),
                "topics": [self._topic_struct(t) for t in topics[start:last + 1]]}

    def _by_user(self, name, user_id, replied):
        user = self.users.get(user_id) or self._user_by_name(name.decode())
        if not user:
            return error("Unknown user.")
        uid = user["id"]
        return [t for t in self.topics if (replied and any(r["author"] == uid for r in t["replies"]))
                or (not replied and t["author"] == uid)]

    # the methods of the protocol
    def get_config(self):
        return dict(self.config)

    def login(self, login_name, password, *unused):
        user = self._user_by_name(login_name.decode())
        if not user or user["password"] != password.decode():
            return error("Incorrect user name or password.")
        token = secrets.token_hex(16)
        self.sessions[token] = user["id"]
        self.new_cookie = token
        return {"result": True, "result_text": b"", "user_id": user["id"], "username": user["name"].encode(),
                "icon_url": user.get("icon_url", ""), "can_pm": True, "can_search": True}

    def get_forum(self, *unused):
        def children(parent):
            out = []
            for f in self.forums:
                if f["parent"] != parent:
                    continue
                s = {"forum_id": f["id"], "forum_name": f["name"].encode(), "parent_id": f["parent"],
                     "sub_only": bool(f.get("category")), "is_protected": bool(f.get("protected")),
                     "new_post": bool(self.session and any(t["forum"] == f["id"] and t["id"] not in
                                                           self.read.get(self.session, ()) for t in self.topics))}
                if f.get("url"):
                    s["url"] = urllib.parse.urljoin("http://127.0.0.1:%d/" % self.port, f["url"])
                kids = children(f["id"])
                if kids:
                    s["child"] = kids
                out.append(s)
            return out
        return children("-1")

    def get_topic(self, forum_id, start=0, last=19, mode=""):
        forum = self._forum(forum_id)
        if not forum or forum.get("category") or forum.get("url"):
            return error("This forum does not exist or holds no topics.")
        if forum.get("protected"):
            return error("You do not have permission to view this forum.")
        result = self._page([t for t in self.topics if t["forum"] == forum_id and t.get("kind", "") == mode],
                           start, last)
        result.update({"forum_id": forum_id, "forum_name": forum["name"].encode(), "can_post": True})
        return result

    def get_subscribed_topic(self, start=0, last=19):
        ids = self.subs.get(self.session, {}).get("topics", ())
        return self._need_login() or self._page([t for t in self.topics if t["id"] in ids], start, last)

    def get_subscribed_forum(self):
        if not self.session:
            return self._need_login()
        ids = self.subs.get(self.session, {}).get("forums", ())
        forums = [{"forum_id": f["id"], "forum_name": f["name"].encode(), "is_protected": bool(f.get("protected")),
                   "new_post": any(t["forum"] == f["id"] and t["id"] not in self.read.get(self.session, ())
                                   for t in self.topics)} for f in self.forums if f["id"] in ids]
        return {"result": True, "total_forums_num": len(forums), "forums": forums}

    def get_participated_topic(self, user_name, start=0, last=19, search_id="", user_id=""):
        if not self.session:
            return self._need_login()
        mine = self._by_user(user_name, user_id, False)
        if isinstance(mine, dict):
            return mine
        return self._page(mine + [t for t in self._by_user(user_name, user_id, True) if t not in mine], start, last)

    def get_unread_topic(self, start=0, last=19, *unused):
        read = self.read.get(self.session, ())
        return self._need_login() or self._page([t for t in self.topics if t["id"] not in read and not
                                               self._forum(t["forum"]).get("protected")], start, last)

    def get_latest_topic(self, start=0, last=19, *unused):
        return self._need_login() or self._page([t for t in self.topics if not self._forum(t["forum"]).get("protected")],
                                              start, last)

    def get_user_topic(self, user_name, user_id=""):
        topics = self._need_login() or self._by_user(user_name, user_id, False)
        return topics if isinstance(topics, dict) else self._page(topics, 0, 49)["topics"]

    def get_user_reply_post(self, user_name, user_id=""):
        topics = self._need_login() or self._by_user(user_name, user_id, True)
        return topics if isinstance(topics, dict) else self._page(topics, 0, 49)["topics"]

    def search_topic(self, search_string, start=0, last=19, *unused):
        if not self.session and self.config.get("guest_search") != "1":
            return self._need_login()
        words = search_string.decode().lower().split()
        if not words:
            return error("Please enter words to search for.")
        found = [t for t in self.topics if not self._forum(t["forum"]).get("protected") and all(
            w in " ".join([t["title"], t["text"]] + [r["text"] for r in t["replies"]]).lower() for w in words)]
        return self._page(found, start, last)

    def subscribe_topic(self, topic_id, *unused):
        if not self.session:
            return self._need_login()
        self.subs.setdefault(self.session, {"topics": set(), "forums": set()})["topics"].add(topic_id)
        return {"result": True, "result_text": b""}

    def unsubscribe_topic(self, topic_id):
        if not self.session:
            return self._need_login()
        self.subs.get(self.session, {"topics": set()})["topics"].discard(topic_id)
        return {"result": True, "result_text": b""}

    def new_topic(self, forum_id, subject, text_body, *unused):
        forum = self._forum(forum_id)
        if not self.session:
            return self._need_login()
        if not forum or forum.get("category") or forum.get("url") or forum.get("protected"):
            return error("You cannot post in this forum.")
        if not subject.strip() or not text_body.strip():
            return error("The subject and the message must not be empty.")
        topic_id = str(max(int(t["id"]) for t in self.topics) + 1)
        self.topics.append({"id": topic_id, "forum": forum_id, "author": self.session, "title": subject.decode(),
                            "text": text_body.decode(), "time": NOW().isoformat(timespec="seconds"), "replies": []})
        self.read.setdefault(self.session, set()).add(topic_id)
        return {"result": True, "result_text": b"", "topic_id": topic_id, "state": 0}

    def get_conversations(self, start=0, last=19):
        if not self.session:
            return self._need_login()
        mine = sorted([c for c in self.convs if self.session in c["participants"]],
                      key=lambda c: c["messages"][-1]["time"], reverse=True)
        rows = []
        for c in mine[start:last + 1]:
            m = c["messages"][-1]
            rows.append({"conv_id": c["id"], "conv_subject": c["subject"].encode(), "last_user_id": m["author"],
                         "last_conv_time": date(m["time"]), "reply_count": len(c["messages"]) - 1,
                         "participant_count": len(c["participants"]), "short_content": m["text"][:100].encode(),
                         "participants": {u: {"username": self.users[u]["name"].encode(),
                                              "icon_url": self.users[u].get("icon_url", "")}
                                          for u in c["participants"]}})
        return {"result": True, "conversation_count": len(mine), "list": rows}

    def new_conversation(self, user_names, subject, text_body):
        if not self.session:
            return self._need_login()
        users = [self._user_by_name(n.decode().strip()) for n in user_names]
        if not user_names or None in users:
            return error("Unknown recipient.")
        if not subject.strip() or not text_body.strip():
            return error("The subject and the message must not be empty.")
        conv_id = str(max(int(c["id"]) for c in self.convs) + 1)
        self.convs.append({"id": conv_id, "subject": subject.decode(),
                           "participants": [self.session] + [u["id"] for u in users if u["id"] != self.session],
                           "messages": [{"author": self.session, "text": text_body.decode(),
                                         "time": NOW().isoformat(timespec="seconds")}]})
        return {"result": True, "result_text": b"", "conv_id": conv_id}

    # pages the app opens in a browser
    def _page_html(self, path, query):
        q = urllib.parse.parse_qs(query)
        if path == "/viewtopic.php":
            t = next((t for t in self.topics if t["id"] == q.get("t", [""])[0]), None)
            if t:
                posts = [t] + t["replies"]
                return t["title"], [(self.users[p["author"]]["name"], p["text"]) for p in posts]
        if path == "/ucp.php":
            c = next((c for c in self.convs if c["id"] == q.get("p", [""])[0]), None)
            if c:
                return c["subject"], [(self.users[m["author"]]["name"], m["text"]) for m in c["messages"]]
        f = next((f for f in self.forums if f.get("url") and "/" + f["url"] == path), None)
        if f:
            return f["name"], [("", "Be kind, stay on topic, and search before you ask.")]
        return None


def error(text):
    return {"result": False, "result_text": text.encode()}


def date(iso):
    return datetime.datetime.fromisoformat(iso)


class Handler(SimpleXMLRPCRequestHandler):
    rpc_paths = ("/mobiquo.php",)

    def do_POST(self):
        forum = self.server.forum
        cookie = SimpleCookie(self.headers.get("Cookie", ""))
        token = cookie["mobiquo_session"].value if "mobiquo_session" in cookie else None
        forum.session = forum.sessions.get(token)
        forum.new_cookie = None
        super().do_POST()

    def end_headers(self):
        if self.command == "POST" and self.server.forum.new_cookie:
            self.send_header("Set-Cookie", "mobiquo_session=%s; Path=/" % self.server.forum.new_cookie)
        super().end_headers()

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        found = self.server.forum._page_html(url.path, url.query)
        body = ("<html><body><h1>%s</h1>%s</body></html>" % (html.escape(found[0]), "".join(
            "<p><b>%s</b> %s</p>" % (html.escape(a), html.escape(t)) for a, t in found[1]))) if found else "Not found"
        data = body.encode()
        self.send_response(200 if found else 404)
        self.send_header("Content-Type", "text/html; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Forum server stand-in (XML-RPC, mobiquo methods).")
    parser.add_argument("--port", type=int, default=8766)
    parser.add_argument("--seed", default=os.path.join(here, "forum_seed.json"))
    args = parser.parse_args()
    with open(args.seed) as f:
        seed = json.load(f)
    server = SimpleXMLRPCServer(("127.0.0.1", args.port), Handler, logRequests=False, use_builtin_types=True)
    server.forum = Forum(seed, args.port)
    server.register_instance(server.forum)
    print("forum server stand-in on http://127.0.0.1:%d/mobiquo.php" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
