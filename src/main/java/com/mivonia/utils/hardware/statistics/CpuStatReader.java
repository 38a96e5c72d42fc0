/*
 * Reads Linux kernel files (/proc/stat, /proc/cpuinfo, /proc/<pid>/status, a thermal zone and the
 * cpu sysfs directory) to report CPU usage, temperature, hardware description, core count and the
 * app's thread count. Usage works by parsing each "cpu" line of /proc/stat into a CpuData and
 * comparing it with the snapshot kept from the previous call, so getCpuUsage measures the interval
 * between two consecutive calls. The static snapshot array and cached core count are shared by
 * every caller. The /proc/stat parsers refuse to run on the main looper thread.
 */
package com.mivonia.utils.hardware.statistics;

import android.os.Build;
import android.os.Looper;
import android.util.SparseArray;

import info.velnonor.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CpuStatReader {
    private static final String NO_DESCRIPTION = "no description";
    private static final String PROC_STAT_FILE = "/proc/stat";
    private static final String CPU_TEMPERATURE_FILE = "/sys/class/thermal/thermal_zone0/temp";
    private static final String PROC_CPUINFO_FILE = "/proc/cpuinfo";
    private static final String SYSTEM_CPU_FILE = "/sys/devices/system/cpu/";
    private static final String CPU = "cpu";
    /**
     * The digit group may be empty: for the aggregate "cpu" line parseInt then fails in CpuData
     * and the core stays -1.
     */
    private static final Pattern cpuPattern = Pattern.compile("cpu([0-9]*)");
    /**
     * Captures the first word after "Hardware :" on a /proc/cpuinfo line.
     */
    private static final Pattern cpuDescriptionPattern = Pattern.compile("^Hardware[\\t\\s]*: (\\w*)");
    /**
     * The single "." accepts any one separator character between "Threads:" and the count.
     */
    private static final Pattern threadPattern = Pattern.compile("^Threads:.(\\d*)");

    /**
     * Cached result of getTotalCpuCores; it stays -1 until a lookup succeeds and is only refreshed
     * while it is not positive.
     */
    private static int coreNum = -1;

    /**
     * Per-core snapshots from the previous getCpuUsage call, keyed by core number; each call
     * replaces them, so the next call measures from this one.
     */
    private static final SparseArray<CpuData> prevCpuUsageArray = new SparseArray<>();

    /**
     * Returns the busy fraction of the time elapsed between two snapshots: the change in busy time
     * divided by the change in total time, with iowait counted as idle. Example: previous idle 100
     * and busy 50, latest idle 130 and busy 120 give a total delta of 250 - 150 = 100 and an idle
     * delta of 30, so 70 / 100 = 0.7.
     */
    private static double computeUsage(CpuData previousCpuData, CpuData latestCpuData) {
        long previousIdle = previousCpuData.idle + previousCpuData.iowait;
        long idle = latestCpuData.idle + latestCpuData.iowait;

        long previousWorkedTime = previousCpuData.user + previousCpuData.nice + previousCpuData.system +
                previousCpuData.irq + previousCpuData.softirq + previousCpuData.steal;
        long workedTime = latestCpuData.user + latestCpuData.nice + latestCpuData.system +
                latestCpuData.irq + latestCpuData.softirq + latestCpuData.steal;

        long previousTotal = previousIdle + previousWorkedTime;
        long total = idle + workedTime;

        long totalDelta = total - previousTotal;
        long idleDelta = idle - previousIdle;

        // Identical snapshots, such as two reads within the same kernel tick, give a zero total
        // delta and count as no usage rather than dividing by zero.
        if (totalDelta != 0) {
            return (double) (totalDelta - idleDelta) / (double) totalDelta;
        }
        return 0.0;
    }

    public static String getCpuDescription() {
        StringBuilder cpuDescription = new StringBuilder();
        // The first supported ABI always leads, so the result is never empty even when
        // /proc/cpuinfo can't be read.
        cpuDescription.append(Build.SUPPORTED_ABIS[0]);

        try (BufferedReader br = new BufferedReader(new FileReader(PROC_CPUINFO_FILE))) {
            String line;
            while ((line = br.readLine()) != null) {
                Matcher descriptionMatcher = cpuDescriptionPattern.matcher(line);
                while (descriptionMatcher.find()) {
                    cpuDescription.append(" ").append(descriptionMatcher.group(1));
                }
            }

        } catch (IOException ignored) {
        }
        return cpuDescription.toString();
    }

    public static Long getCpuTemperature() {
        try (BufferedReader br = new BufferedReader(
                new FileReader(CPU_TEMPERATURE_FILE))) {
            String line = br.readLine();
            if(line != null) {
                // The thermal zone reports millidegrees Celsius, so 45000 becomes 45.
                return Long.parseLong(line) / 1000L;
            } else {
                return 0L;
            }

        } catch (FileNotFoundException fileNotFoundException) {
            Logger.warn(null, () -> "Cannot find Cpu temperature file!");
            return null;
        } catch (IOException e) {
            return 0L;
        }
    }

    /**
     * Sums the per-core busy fractions since the previous call, divides by the core count and
     * clamps the percentage to 0..100. A core seen for the first time contributes nothing, so the
     * first call returns 0; a failed read returns null and leaves the stored snapshots unchanged.
     */
    public static Long getCpuUsage() {
        SparseArray<CpuData> currentCpuUsageArray;
        try {
            currentCpuUsageArray = parseProcStat();
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().contains("Permission denied")) {
                Logger.warn(null, () -> "No permission for reading /proc/stat.");
            } else {
                Logger.error(e);
            }
            return null;
        }

        double cpuUsage = 0;
        for (int i = 0, count = currentCpuUsageArray.size(); i < count; ++i) {
            int core = currentCpuUsageArray.keyAt(i);
            // Key -1 is the aggregate "cpu" line, which would double count if it were added to the
            // per-core sum.
            if (core == -1) {
                continue;
            }
            CpuData latestCpuData = currentCpuUsageArray.valueAt(i);
            CpuData previousCpuData = prevCpuUsageArray.get(core);
            if (previousCpuData != null) {
                cpuUsage += computeUsage(previousCpuData, latestCpuData);
            }
            prevCpuUsageArray.put(core, latestCpuData);
        }
        if (coreNum <= 0) {
            Integer coreNumTmp = getTotalCpuCores();
            if (coreNumTmp != null) {
                coreNum = coreNumTmp;
            }
        }
        // Example: four cores with fractions summing to 1.4 give round(1.4 / 4 * 100) = 35.
        long cpuUsagePercent = Math.round(cpuUsage / coreNum * 100.0);
        return Math.max(0L, Math.min(cpuUsagePercent, 100L));
    }

    public static Long getNumberOfThreadsStartedByApp() {
        int myPID = android.os.Process.myPid();
        // Returns the count from the first "Threads:" line of this process's status file; any read
        // or parse failure is logged and gives null.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/" + myPID + "/status"))){
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher threadMatcher = threadPattern.matcher(line);
                while (threadMatcher.find()) {
                    if (threadMatcher.group(1) != null) {
                        return Long.parseLong(threadMatcher.group(1));
                    }
                }
            }
        } catch (Exception e) {
            Logger.warn(null, () -> "Cannot find/parse file for thread count!");
        }
        return null;
    }

    public static Integer getTotalCpuCores() {
        try {
            File cpuFolder = new File(SYSTEM_CPU_FILE);
            // Only names made of "cpu" and digits are counted, so entries such as cpufreq or
            // cpuidle are left out; if the directory can't be listed, the resulting exception is
            // caught and null is returned.
            File[] cpuFolderContent = cpuFolder.listFiles(pathname -> Pattern.matches("cpu[0-9]+", pathname.getName()));
            return cpuFolderContent.length;
        } catch (Exception e) {
            Logger.warn(null, () -> "Cannot find file for cpu cores!");
        }
        return null;
    }

    private static SparseArray<CpuData> parseProcStat() throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Must not be invoked from the main thread.");
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(PROC_STAT_FILE))) {
            SparseArray<CpuData> map = new SparseArray<>();
            String line;
            while ((line = reader.readLine()) != null) {
                // Reading stops at the first line not starting with "cpu", since the cpu lines
                // open /proc/stat; the aggregate line is stored under key -1 and each core under
                // its own number.
                if (line.startsWith(CPU)) {
                    CpuData cpuData = new CpuData(line);
                    map.put(cpuData.core, cpuData);
                } else break;
            }
            return map;
        }
    }

    /**
     * Core 0 selects the aggregate "cpu" line and core n selects "cpu(n-1)", and each result is
     * stored under core - 1, so the aggregate lands at key -1. A label matches only when followed
     * by a space, so "cpu" does not match "cpu0" nor "cpu1" match "cpu10".
     */
    public SparseArray<CpuData> parseProcStat(int... cores) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Must not be invoked from the main thread.");
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(
                PROC_STAT_FILE))) {
            SparseArray<CpuData> map = new SparseArray<>();
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith(CPU)) break;
                for (int core : cores) {
                    if (line.startsWith((core == 0 ? CPU : (CPU + (core - 1))) + " ")) {
                        map.put(core - 1, new CpuData(line));
                    }
                }
            }
            return map;
        }
    }

    /**
     * Uses the same numbering as the varargs overload, where 0 is the aggregate line; core is
     * decremented for every line that doesn't match, so at most core + 1 lines are examined before
     * the exception is thrown.
     */
    public CpuData parseProcStat(int core) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Must not be invoked from the main thread.");
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(
                PROC_STAT_FILE))) {
            int selectedCore = core;
            String startsWith = CPU;
            if (core != 0) {
                startsWith = CPU + (core - 1);
            }
            String line;
            while ((line = reader.readLine()) != null && core >= 0) {
                if (line.startsWith(startsWith)) {
                    return new CpuData(line);
                }
                core--;
            }
            throw new Exception(String.format(Locale.ENGLISH,
                    "Selected core (%d) couldn't be found!", selectedCore));
        }
    }

    /**
     * One /proc/stat cpu line parsed into its cumulative time counters; core is -1 for the
     * aggregate line.
     */
    public static class CpuData {
        int core;
        long user;
        long nice;
        long system;
        long idle;
        long iowait;
        long irq;
        long softirq;
        long steal;
        long guest;
        long guestNice;

        public CpuData(String cpuLine) throws IOException {
            String[] buffer = cpuLine.split(" +");
            // Expects the name followed by exactly ten counters, as split on runs of spaces, which
            // also absorbs the double space after the aggregate "cpu" label. Any other layout
            // raises an IOException, which getCpuUsage catches.
            if (buffer.length != 11) {
                throw new IOException("Unable to parse cpu data: " + cpuLine);
            }

            core = -1;
            Matcher matcher = cpuPattern.matcher(buffer[0]);
            if (matcher.find() && matcher.groupCount() == 1) {
                try {
                    core = Integer.parseInt(matcher.group(1));
                } catch (NumberFormatException ignore) {
                }
            }

            user = Long.parseLong(buffer[1]);
            nice = Long.parseLong(buffer[2]);
            system = Long.parseLong(buffer[3]);
            idle = Long.parseLong(buffer[4]);
            iowait = Long.parseLong(buffer[5]);
            irq = Long.parseLong(buffer[6]);
            softirq = Long.parseLong(buffer[7]);
            steal = Long.parseLong(buffer[8]);
            guest = Long.parseLong(buffer[9]);
            guestNice = Long.parseLong(buffer[10]);
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            // The aggregate line prints as "Sum".
            builder.append(core == -1 ? "Sum" : ("Cpu " + core)).append("\n\t");
            builder.append("user => " + user).append("\n\t");
            builder.append("nice => " + nice).append("\n\t");
            builder.append("system => " + system).append("\n\t");
            builder.append("idle => " + idle).append("\n\t");
            builder.append("iowait => " + iowait).append("\n\t");
            builder.append("irq => " + irq).append("\n\t");
            builder.append("softirq => " + softirq).append("\n\t");
            builder.append("steal => " + steal).append("\n\t");
            builder.append("guest => " + guest).append("\n\t");
            builder.append("guest_nice => " + guestNice).append("\n");
            return builder.toString();
        }
    }
}
