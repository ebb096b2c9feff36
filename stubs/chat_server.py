#!/usr/bin/env python3
"""Stand-in for the AI chat providers (DeepSeek, Qwen, ... OpenAI-compatible) that the app's
GradingService calls and that cannot be reached here. Python 3 standard library only.

GET /v1/models, POST /v1/chat/completions on 127.0.0.1, answered from each request:
- grading ("参考答案：" / "学生答案：" lines): the answer is compared with the reference answer,
  reply JSON {"score", "feedback"};
- questions ("题型：", "数量：", "主题：" lines): that many questions of that type, built from the
  sentences of the topic text, reply JSON {"questions": [...]};
- anything else is answered from its text ("请只回复：OK" gives "OK").

    python3 stubs/chat_server.py --port 8787 [--key sk-local]

Point the app at it: provider "custom", baseUrl http://127.0.0.1:8787/v1 (any model name).
With --key, requests must carry "Authorization: Bearer <key>".
"""
import argparse
import difflib
import json
import random
import re
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MODEL = "stub-chat"
KEY = ""


def fields(text):
    """'名：值' lines; the value of the last field runs to the end of the text."""
    out, name = {}, None
    for line in text.splitlines():
        m = re.match(r"^\s*([^：:\s]{1,6})[：:](.*)$", line)
        if m and name not in ("主题", "学生答案"):
            name = m.group(1)
            out[name] = m.group(2).strip()
        elif name:
            out[name] += "\n" + line
    return out


def norm(s):
    return re.sub(r"[\W_]+", "", s.lower())


def coverage(point, answer):
    """Share of the point's characters that the answer holds (each character used once)."""
    pool, hit = list(answer), 0
    for ch in point:
        if ch in pool:
            pool.remove(ch)
            hit += 1
    return hit / len(point)


def grade(f):
    """Each clause of a reference answer is a point; the best-matching reference counts."""
    answer = norm(f.get("学生答案", ""))
    refs = [r.strip() for r in re.split(r"[；;]", f.get("参考答案", "")) if norm(r) and not r.startswith("（无")]
    if not answer:
        return {"score": 0, "feedback": "没有作答，请写下你的答案。"}
    if not refs:
        return {"score": 60 if len(answer) >= 4 else 30, "feedback": "这道题没有参考答案，按作答的完整程度给分。"}
    best = None
    for ref in refs:
        points = [p.strip() for p in re.split(r"[，,、。.]", ref) if norm(p)]
        missing = [p for p in points if norm(p) not in answer and coverage(norm(p), answer) < 0.7]
        if len(missing) < len(points):
            score = 60 + round(40 * (len(points) - len(missing)) / len(points))
        else:
            key = norm(ref)
            score = round(59 * max(difflib.SequenceMatcher(None, answer, key).ratio(), coverage(key, answer)))
        if best is None or score > best[0]:
            best = (score, ref, missing)
    score, ref, missing = best
    if not missing:
        feedback = "答得很好，要点都说到了。"
    elif score >= 60:
        feedback = "基本答对了，还可以说到：" + "、".join(missing)
    else:
        feedback = "还不太对，参考答案是：" + ref
    return {"score": score, "feedback": feedback}


def split_fact(s):
    """A sentence -> (head, answer): the part the question shows and the part it asks for."""
    for sep in ("是", " is ", " are ", "叫", "有", "在", "：", ":"):
        i = s.find(sep)
        if 0 < i and s[i + len(sep):].strip(" ，,"):
            return s[:i + len(sep)], s[i + len(sep):].strip(" ，,")
    words = s.split()
    if len(words) > 1:
        return " ".join(words[:-1]) + " ", words[-1]
    cut = max(1, len(s) * 2 // 3)
    return s[:cut], s[cut:] or s


def make_questions(f):
    kind = f.get("题型", "single").strip()
    count = max(1, min(50, int(re.sub(r"\D", "", f.get("数量", "")) or 5)))
    level = int(re.sub(r"\D", "", f.get("难度", "")) or 2)
    topic = f.get("主题", "").strip()
    sents = [s.strip(" .") for s in re.split(r"[。！？!?\n；;]+|\.\s+", topic) if len(s.strip(" .")) >= 2] or [topic or "题目"]
    facts = [(s,) + split_fact(s) for s in sents]
    answers = [a for _, _, a in facts]
    forms = ["{h}____", "补全句子：{h}____", "关于“{t}”：{h}____"]
    out = []
    for i in range(count):
        sentence, head, ans = facts[i % len(facts)]
        turn = i // len(facts)
        stem = forms[turn % len(forms)].format(h=head, t=sents[0][:12])
        if turn >= len(forms):
            stem += "（%d）" % (turn + 1)
        rng = random.Random(stem)
        en = ans.isascii()
        wrong = [a for a in dict.fromkeys(answers + [("not " if en else "不是") + ans, "none of these" if en else "以上都不对"]) if a != ans]
        q = {"q": stem, "tip": sentence, "difficulty": min(5, max(1, level))}
        if kind == "single":
            options = [ans] + wrong[:3]
            rng.shuffle(options)
            q.update(a=options, k=options.index(ans))
        elif kind == "multiple":
            others = [x for x in facts if x[0] != sentence]
            right = [sentence] + [x[0] for x in others[i % max(1, len(others)):][:1]]
            false = [head + w for w in wrong[:2]]
            options = right + false
            rng.shuffle(options)
            q.update(q="关于“%s”，下面哪些说法正确？%s" % (sents[0][:12], "（%d）" % (i + 1) if i else ""),
                     a=options, correctIndices=sorted(options.index(r) for r in right))
        elif kind == "boolean":
            true = i % 2 == 0
            q.update(q=(sentence if true else head + wrong[0]) + ("" if turn == 0 else "（%d）" % (turn + 1)),
                     k=0 if true else 1)
        elif kind == "text":
            q.update(answers=[ans])
        else:
            q.update(q="请用自己的话说一说：" + stem.replace("____", "……"), answers=[sentence])
        out.append(q)
    return {"questions": out}


def reply_to(messages):
    text = "\n".join(str(m.get("content", "")) for m in messages if m.get("role") == "user")
    f = fields(text)
    if "学生答案" in f:
        return json.dumps(grade(f), ensure_ascii=False)
    if "主题" in f and ("题型" in f or "数量" in f):
        return json.dumps(make_questions(f), ensure_ascii=False)
    m = re.search(r"只回复[：:]\s*(.+)", text)
    if m:
        return m.group(1).strip()
    return "收到：" + text.strip()[:200]


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body):
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorized(self):
        if KEY and self.headers.get("Authorization", "") != "Bearer " + KEY:
            self.send(401, {"error": {"message": "invalid api key", "type": "authentication_error"}})
            return False
        return True

    def do_GET(self):
        if self.path.rstrip("/") not in ("/v1/models", "/models"):
            return self.send(404, {"error": {"message": "not found: " + self.path}})
        if self.authorized():
            self.send(200, {"object": "list", "data": [{"id": MODEL, "object": "model", "owned_by": "stub"}]})

    def do_POST(self):
        if self.path.rstrip("/") not in ("/v1/chat/completions", "/chat/completions"):
            return self.send(404, {"error": {"message": "not found: " + self.path}})
        if not self.authorized():
            return
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
            messages = body["messages"]
            content = reply_to(messages)
        except (ValueError, KeyError, TypeError) as e:
            return self.send(400, {"error": {"message": "bad request: %s" % e, "type": "invalid_request_error"}})
        prompt = sum(len(str(m.get("content", ""))) for m in messages)
        self.send(200, {
            "id": "chatcmpl-%d" % time.time_ns(), "object": "chat.completion", "created": int(time.time()),
            "model": body.get("model") or MODEL,
            "choices": [{"index": 0, "message": {"role": "assistant", "content": content}, "finish_reason": "stop"}],
            "usage": {"prompt_tokens": prompt, "completion_tokens": len(content)},
        })


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="Stand-in chat provider")
    parser.add_argument("--port", type=int, default=8787)
    parser.add_argument("--key", default="", help="API key the requests must carry (default: none)")
    args = parser.parse_args()
    KEY = args.key
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("stub chat server on http://127.0.0.1:%d/v1" % args.port, flush=True)
    server.serve_forever()
