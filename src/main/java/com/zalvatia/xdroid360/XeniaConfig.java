package com.zalvatia.xdroid360;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sets single keys in a TOML config file, leaving every other line exactly as it was.
 */
final class XeniaConfig
{
    private XeniaConfig()
    {
    }

    /** set key in the "xenia" table */
    static void set(File config, String key, String value) throws IOException
    {
        set(config, "xenia", key, value);
    }

    /**
     * Set key inside the TOML table `section`: replaces the key's line, or adds it at the top of the
     * table, creating the table if absent. The file is left untouched when the line is already there.
     */
    static void set(File config, String section, String key, String value) throws IOException
    {
        // The -1 limit keeps trailing empty strings, so a final newline survives the join.
        List<String> lines = config.isFile()
                ? new ArrayList<>(Arrays.asList(
                        new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8).split("\n", -1)))
                : new ArrayList<>();
        String wanted = key + " = " + value;

        // When the table is the last one in the file, end stays at the file's length.
        int start = -1, end = lines.size();
        for (int i = 0; i < lines.size(); i++)
        {
            String l = lines.get(i).trim();
            if (l.startsWith("["))
            {
                // The first header after the wanted table ends it.
                if (start >= 0) { end = i; break; }
                if (l.equals("[" + section + "]")) start = i;
            }
        }

        if (start >= 0)
        {
            for (int i = start + 1; i < end; i++)
            {
                String l = lines.get(i).trim();
                // Matching "key " or "key=" keeps "foo" from matching a "foobar = 1" line.
                if (l.startsWith(key + " ") || l.startsWith(key + "="))
                {
                    // The untrimmed line is compared, so an indented line with the same text is
                    // still rewritten.
                    if (lines.get(i).equals(wanted)) return;
                    lines.set(i, wanted);
                    config.getParentFile().mkdirs();
                    Files.write(config.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            lines.add(start + 1, wanted);
        }
        else
        {
            // A blank line separates the new table from the previous content.
            if (!lines.isEmpty() && !lines.get(lines.size() - 1).isEmpty()) lines.add("");
            lines.add("[" + section + "]");
            lines.add(wanted);
            lines.add("");
        }

        config.getParentFile().mkdirs();
        Files.write(config.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }
}
