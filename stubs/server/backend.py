#!/usr/bin/env python3
"""Replacement for the app's backend, which can't be had here: a small server of its own.

It serves every call the app makes at Utils.base_url (POST /api/<name>, form fields or
multipart) and the uploaded images at Utils.site_url (GET /<path>), from state kept in memory:
one driver, states, districts, vehicle types with a rate per km, and rides waiting for a driver.
Rides move waiting -> accepted -> picked -> started -> completed (or cancelled); a step out of
order, by another driver or with a wrong customer token is refused. Listens on localhost only.
Run: python3 stubs/server/backend.py [port]   (8086, the port Utils names, by default)
"""
import email.parser
import json
import math
import mimetypes
import os
import random
import struct
import sys
import tempfile
import time
import urllib.parse
import zlib
from http.server import BaseHTTPRequestHandler, HTTPServer

UPLOADS = tempfile.mkdtemp(prefix="rennevel-uploads-")


def png(name, rgb):
    """Writes a plain 64x64 PNG of one colour into the uploads folder; returns its path."""
    rows = b"".join(b"\0" + bytes(rgb) * 64 for _ in range(64))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    with open(os.path.join(UPLOADS, name), "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 64, 64, 8, 2, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))
    return "uploads/" + name


STATES = {"1": "Kerala", "2": "Tamil Nadu", "3": "Karnataka"}
DISTRICTS = {"1": ("1", "Thiruvananthapuram"), "2": ("1", "Ernakulam"), "3": ("1", "Kozhikode"),
             "4": ("2", "Chennai"), "5": ("2", "Coimbatore"), "6": ("3", "Bengaluru"), "7": ("3", "Mysuru")}
VEHICLE_TYPES = {"1": ("Auto", 12.0), "2": ("Hatchback", 15.0), "3": ("Sedan", 18.0)}
DRIVERS = {"1": {"name": "Arun Kumar", "phone_number": "9847000001", "password": "arun@123", "stateid": "1",
                 "districtid": "2", "vehicle_type": "2", "veh_no": "KL-07-CD-4521", "balance": 1250.755,
                 "image_url": png("photo_1.png", (21, 101, 192)), "ic": png("ic_1.png", (46, 125, 50)),
                 "rc": png("rc_1.png", (198, 40, 40)), "license": png("license_1.png", (245, 124, 0))}}


def ride(rid, name, phone, pick, lat, lng, drop, dlat, dlng, status="waiting", driver="", fare="", date=""):
    return {"ride_id": rid, "name": name, "c_phone": phone, "customer_token": "%032x" % random.getrandbits(128),
            "pick_up_loc": pick, "lat": str(lat), "lng": str(lng), "drop_loc": drop, "dest_lat": str(dlat),
            "dest_lng": str(dlng), "status": status, "driver": driver, "rate": fare, "ride_date": date}


RIDES = {r["ride_id"]: r for r in [
    ride("101", "Meera Nair", "9895000101", "Edappally Junction", 10.0261, 76.3086, "MG Road", 9.9816, 76.2999),
    ride("102", "Rahul Menon", "9895000102", "Kakkanad", 10.0159, 76.3419, "Vyttila Hub", 9.9674, 76.3188),
    ride("103", "Fathima Beevi", "9895000103", "Aluva", 10.1076, 76.3516, "Kochi Airport", 10.1518, 76.3930),
    ride("90", "Joseph Mathew", "9895000090", "Fort Kochi", 9.9658, 76.2421, "Marine Drive", 9.9773, 76.2773,
         "completed", "1", "84.50", "2026-12-15 09:40"),
    ride("91", "Anjali Das", "9895000091", "Kaloor", 9.9971, 76.2999, "Lulu Mall", 10.0271, 76.3080,
         "completed", "1", "61.20", "2026-12-16 18:05"),
]}
OTPS = {}
FEEDBACK = {}
NEXT_STAGE = {"driveRideUpdate": ("waiting", "accepted", "Ride accepted"), "pickcustomer": ("accepted", "picked", "Customer picked up"),
              "startRide": ("picked", "started", "Ride started"), "endRide": ("started", "completed", "Ride completed")}


def ok(msg, **more):
    return dict(status="ok", msg=msg, **more)


def refuse(msg):
    return {"status": "error", "msg": msg}


def km(lat1, lng1, lat2, lng2):
    p1, p2, dp, dl = map(math.radians, (lat1, lat2, lat2 - lat1, lng2 - lng1))
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 6371.0 * 2 * math.asin(math.sqrt(a))


def ride_step(name, f):
    r = RIDES.get(f.get("rideId", ""))
    driver = f.get("driverId", "")
    if r is None:
        return refuse("No such ride")
    if driver not in DRIVERS:
        return refuse("Unknown driver")
    if f.get("token") != r["customer_token"]:
        return refuse("Wrong customer token")
    if r["driver"] not in ("", driver):
        return refuse("This ride belongs to another driver")
    before, after, msg = NEXT_STAGE[name]
    if r["status"] != before:
        return refuse("The ride is %s; it can't be %s now" % (r["status"], after))
    if name == "endRide":
        try:
            dist = km(*(float(f[k]) for k in ("cur_lat", "cur_lng", "dest_lat", "dest_lng")))
        except (KeyError, ValueError):
            return refuse("Start and end points are needed")
        r["rate"] = "%.2f" % (dist * VEHICLE_TYPES[DRIVERS[driver]["vehicle_type"]][1])
        r["ride_date"] = time.strftime("%Y-%m-%d %H:%M")
        r["distance_km"] = round(dist, 2)
    r["status"], r["driver"] = after, driver
    return ok(msg, amt=r["rate"]) if name == "endRide" else ok(msg)


def driver_of(f, key="driverid"):
    return DRIVERS.get(f.get(key, ""))


def profile(d):
    return {"status": "success", "result": [{
        "image_url": d["image_url"], "name": d["name"], "phone_number": d["phone_number"],
        "sname": STATES.get(d["stateid"], ""), "stateid": d["stateid"], "display_pass": d["password"],
        "disname": DISTRICTS[d["districtid"]][1] if d["districtid"] else "", "districtid": d["districtid"],
        "vehicletype_name": VEHICLE_TYPES[d["vehicle_type"]][0], "vehicle_type": d["vehicle_type"],
        "veh_no": d["veh_no"], "rc": d["rc"], "ic": d["ic"], "license": d["license"]}]}


def update_driver(d, f):
    fields = [k for k in ("name", "phone_number", "veh_no", "stateid", "districtid", "vehicle_type") if k in f]
    if len(fields) != 1:
        return refuse("Send one field to change")
    key, value = fields[0], f[fields[0]].strip()
    if not value:
        return refuse("The value can't be empty")
    if key == "stateid" and value not in STATES or key == "vehicle_type" and value not in VEHICLE_TYPES:
        return refuse("No such choice")
    if key == "districtid" and DISTRICTS.get(value, ("",))[0] != d["stateid"]:
        return refuse("That district is not in your state")
    if key == "stateid" and d["districtid"] and DISTRICTS[d["districtid"]][0] != value:
        d["districtid"] = ""
    d[key] = value
    return ok("Profile updated")


def save_upload(driverid, part, data):
    name = "%s_%s_%d.jpg" % (part, driverid, int(time.time() * 1000))
    with open(os.path.join(UPLOADS, name), "wb") as out:
        out.write(data)
    return "uploads/" + name


def call(name, f, files):
    """The reply of one API call, as (HTTP status, JSON object)."""
    if name in NEXT_STAGE:
        return 200, ride_step(name, f)
    if name == "driver_cancel_ride":
        r = RIDES.get(f.get("ride_id", ""))
        if r is None or f.get("token") != r["customer_token"]:
            return 200, refuse("No such ride for this token")
        if r["status"] not in ("accepted", "picked", "started"):
            return 200, refuse("The ride is %s; it can't be cancelled" % r["status"])
        r["status"] = "cancelled"
        return 200, ok("Ride cancelled")
    if name == "feedback":
        r = RIDES.get(f.get("ride_id", ""))
        if r is None or r["status"] != "completed":
            return 200, refuse("Only a completed ride takes feedback")
        if f.get("rating", "") not in ("0", "1", "2", "3", "4", "5"):
            return 200, refuse("Rating must be 0 to 5")
        FEEDBACK[r["ride_id"]] = {"type": f.get("type", ""), "rating": f["rating"], "comment": f.get("comment", "")}
        return 200, ok("Thank you for the feedback")
    if name == "send_driver_reset_password":
        ids = [i for i, d in DRIVERS.items() if d["phone_number"] == f.get("mobile", "")]
        if not ids:
            return 200, refuse("This mobile number is not registered")
        OTPS[ids[0]] = "%04d" % random.randint(0, 9999)
        print("OTP for driver %s: %s" % (ids[0], OTPS[ids[0]]), flush=True)
        return 200, ok(OTPS[ids[0]], driverid=ids[0])
    if name == "rides":
        done = [r for r in RIDES.values() if r["driver"] == f.get("driverid") and r["status"] == "completed"]
        return 200, {"status": "ok", "result": [{"ride_date": r["ride_date"], "start_place": r["pick_up_loc"],
                                                 "end_place": r["drop_loc"], "rate": r["rate"]} for r in done]}
    if name == "state":
        return 200, {"status": "ok", "result": [{"id": i, "name": n} for i, n in STATES.items()]}
    if name == "district":
        return 200, {"status": "ok", "result": [{"id": i, "name": n} for i, (s, n) in DISTRICTS.items() if s == f.get("stateid")]}
    if name == "vehicle_types":
        return 200, {"status": "ok", "result": [{"id": i, "name": n} for i, (n, _) in VEHICLE_TYPES.items()]}
    d = driver_of(f, "customerid" if name == "getBalance" else "driverid")
    if name not in ("edit_driver", "getBalance", "update_driver", "update_driver_password", "update_driver_photo", "update_driver_docs"):
        return 404, refuse("No such call: " + name)
    if d is None:
        return (400, {"status": "error", "message": "Unknown driver"}) if name == "update_driver_photo" else (200, refuse("Unknown driver"))
    if name == "edit_driver":
        return 200, profile(d)
    if name == "getBalance":
        return 200, {"status": "success", "result": [{"balance": d["balance"]}]}
    if name == "update_driver":
        return 200, update_driver(d, f)
    if name == "update_driver_password":
        if not f.get("password"):
            return 200, refuse("The password can't be empty")
        d["password"] = f["password"]
        return 200, ok("Password updated")
    if name == "update_driver_photo":
        if "photo" not in files:
            return 400, {"status": "error", "message": "No photo sent"}
        d["image_url"] = save_upload(f["driverid"], "photo", files["photo"])
        return 200, {"status": "ok"}
    sent = [k for k in ("ic", "rc", "license") if k in files]
    if not sent:
        return 200, refuse("No document sent")
    for k in sent:
        d[k] = save_upload(f["driverid"], k, files[k])
    return 200, ok("Documents updated: " + ", ".join(sent))


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body, ctype="application/json"):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = os.path.join(UPLOADS, os.path.basename(urllib.parse.urlparse(self.path).path))
        if self.path.startswith("/uploads/") and os.path.isfile(path):
            with open(path, "rb") as f:
                return self.reply(200, f.read(), mimetypes.guess_type(path)[0] or "application/octet-stream")
        self.reply(404, b'{"status":"error","msg":"Not found"}')

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        ctype = self.headers.get("Content-Type", "")
        fields, files = {}, {}
        if ctype.startswith("multipart/form-data"):
            msg = email.parser.BytesParser().parsebytes(b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + body)
            for part in msg.get_payload():
                key = part.get_param("name", header="content-disposition")
                if part.get_filename():
                    files[key] = part.get_payload(decode=True)
                else:
                    fields[key] = part.get_payload(decode=True).decode()
        else:
            fields = {k: v[0] for k, v in urllib.parse.parse_qs(body.decode(), keep_blank_values=True).items()}
        name = urllib.parse.urlparse(self.path).path.rsplit("/", 1)[-1]
        code, answer = call(name, fields, files)
        self.reply(code, json.dumps(answer).encode())


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8086
    server = HTTPServer(("localhost", port), Handler)
    print("Backend replacement on http://localhost:%d/ (uploads in %s)" % (port, UPLOADS))
    print("Driver 1: %(name)s, mobile %(phone_number)s" % DRIVERS["1"])
    print("Rides waiting for a driver (the extras that open ActivityNewRide):")
    keys = ("ride_id", "pick_up_loc", "drop_loc", "name", "c_phone", "customer_token", "lat", "lng", "dest_lat", "dest_lng")
    for r in RIDES.values():
        if r["status"] == "waiting":
            print("  " + json.dumps({k: r[k] for k in keys}))
    sys.stdout.flush()
    server.serve_forever()


if __name__ == "__main__":
    main()
