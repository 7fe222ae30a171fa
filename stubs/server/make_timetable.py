#!/usr/bin/env python3
"""Writes the timetable CSVs of the server stand-in (data/belgrave.csv, data/lilydale.csv).

Made-up services on two real lines that share Flinders Street to Ringwood, in the format that
ProcessDataService.readCSV reads: CRLF lines, "#,<day code>,<I|O>", "*,<station ids in stop
order>", then "<service id>,<A|M|F>,<HH:MM or empty per station>", an empty line ending each
table. Times after midnight run on as 24:xx to 27:xx (the service day ends at 04:00).
Run from this folder: python3 make_timetable.py
"""
import os

# Outbound stop order from Flinders Street, with minutes from the stop before.
# Trains run either through the city loop or direct between Flinders Street and Richmond.
LOOP_OUT = [(72, 0), (182, 3), (69, 2), (120, 2), (155, 2), (162, 4)]
DIRECT_OUT = [(72, 0), (162, 4)]
LOOP_IN = [(162, 0), (155, 3), (120, 2), (69, 2), (182, 2), (72, 3)]
DIRECT_IN = [(162, 0), (72, 4)]
CITY_OUT = [72, 182, 69, 120, 155]

# After Richmond (162) to Ringwood (163), shared by both lines.
SHARED = [(60, 2), (30, 2), (91, 2), (81, 2), (12, 2), (32, 2), (58, 2), (33, 2), (37, 2),
          (190, 2), (129, 2), (26, 2), (111, 2), (23, 2), (148, 2), (128, 3), (92, 2), (163, 3)]
BRANCHES = {
    # line id: (file name, stops after Ringwood)
    2: ("belgrave", [(93, 3), (16, 3), (25, 3), (68, 3), (201, 3), (202, 3), (193, 2), (18, 3)]),
    9: ("lilydale", [(164, 3), (49, 4), (133, 4), (115, 4)]),
}
# Express trains run Ringwood - Box Hill - Camberwell - Richmond; each skipped stop saves a minute.
EXPRESS_SKIPS = {92, 128, 148, 23, 111, 129, 190, 37, 33, 58, 12, 81, 91, 30, 60}

DAYS = {"WD": 1, "SA": 2, "SU": 3}


def hm(text):
    h, m = text.split(":")
    return int(h) * 60 + int(m)


def every(first, last, step):
    return list(range(hm(first), hm(last) + 1, step))


def departures(day, direction):
    """(minute of the service day, available code) of each departure from the first stop."""
    if direction == "O":  # from Flinders Street
        times = {"WD": every("05:00", "06:00", 30) + every("06:20", "18:40", 20) + every("19:00", "23:00", 30)
                 + [hm("24:00")],
                 "SA": every("05:30", "08:30", 30) + every("09:00", "18:40", 20) + every("19:00", "24:00", 30)
                 + every("25:00", "26:00", 60),
                 "SU": every("07:00", "23:00", 30) + [hm("24:00")]}[day]
        extra = [(hm("24:40"), "M"), (hm("25:00"), "F"), (hm("26:00"), "F")] if day == "WD" else []
    else:  # from the outer terminus
        times = {"WD": every("04:40", "05:40", 30) + every("06:00", "18:40", 20) + every("19:00", "22:30", 30)
                 + [hm("23:30")],
                 "SA": every("05:15", "08:45", 30) + every("09:15", "18:55", 20) + every("19:25", "23:25", 30)
                 + every("24:15", "25:15", 60),
                 "SU": every("06:30", "22:30", 30) + [hm("23:30")]}[day]
        extra = [(hm("24:15"), "F"), (hm("25:15"), "F")] if day == "WD" else []
    return [(t, "A") for t in times] + extra


def pattern(day, direction, index, start):
    """(through the loop, express) for one departure."""
    if day == "WD":
        loop = hm("05:30") <= start < hm("20:00") if direction == "I" else hm("12:00") <= start < hm("19:00")
        peak = ("06:20", "08:20") if direction == "I" else ("16:20", "18:20")
        express = hm(peak[0]) <= start <= hm(peak[1]) and index % 2 == 0
    else:
        loop = hm("10:00") <= start < hm("19:00")
        express = False
    return loop, express


def stops(branch, direction, loop, express):
    """[(station id, minutes from the stop before)] in travel order, skipped stops left out."""
    outer = SHARED + branch
    if direction == "O":
        route = (LOOP_OUT if loop else DIRECT_OUT) + outer
    else:
        # the same stops and minutes backwards; ids[i] is the stop before outer[i]
        ids = [162] + [s for s, _ in outer]
        route = [(ids[-1], 0)] + [(ids[i], outer[i][1]) for i in reversed(range(len(outer)))]
        route += (LOOP_IN if loop else DIRECT_IN)[1:]
    result, carry = [], 0
    for station, minutes in route:
        if express and station in EXPRESS_SKIPS:
            carry += minutes - 1
        else:
            result.append((station, minutes + carry))
            carry = 0
    return result


def table(line_id, branch, day, direction):
    columns = CITY_OUT + [162] + [s for s, _ in SHARED + branch]
    if direction == "I":
        columns = columns[::-1]
    rows = ["#,%s,%s" % (day, direction), "*," + ",".join(map(str, columns))]
    base = line_id * 10000 + DAYS[day] * 1000 + (500 if direction == "O" else 0)
    # Lilydale trains leave ten minutes after the Belgrave ones
    offset = 10 if line_id == 9 else 0
    for index, (start, available) in enumerate(departures(day, direction)):
        start += offset
        loop, express = pattern(day, direction, index, start)
        times, clock = {}, start
        for station, minutes in stops(branch, direction, loop, express):
            clock += minutes
            times[station] = "%02d:%02d" % divmod(clock, 60)
        assert clock < 28 * 60, "a service runs past the end of the service day"
        cells = [times.get(s, "") for s in columns]
        rows.append(",".join([str(base + index + 1), available] + cells))
    return rows + [""]


def main():
    folder = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
    for line_id, (name, branch) in BRANCHES.items():
        rows = []
        for day in DAYS:
            for direction in ("I", "O"):
                rows += table(line_id, branch, day, direction)
        with open(os.path.join(folder, name + ".csv"), "w", newline="") as f:
            f.write("\r\n".join(rows) + "\r\n")


if __name__ == "__main__":
    main()
