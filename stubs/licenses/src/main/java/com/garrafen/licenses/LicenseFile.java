package com.garrafen.licenses;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the licence library's licence file: a properties file of assignments,
 * assignment.ID.device=UUID, assignment.ID.expires=yyyy-MM-dd and
 * assignment.ID.entitlement.TYPE=VALUE. A file that can't be read or parsed, or holds no
 * assignment, is not loaded and keeps its error.
 */
public final class LicenseFile {
    private final File path;
    private final List<LicenseEvaluation> evaluations = new ArrayList<>();
    private String error;

    LicenseFile(File path, Set<String> devices) {
        this.path = path;

        try (InputStream in = new FileInputStream(path)) {
            Properties properties = new Properties();
            Map<String, Assignment> assignments = new TreeMap<>();

            properties.load(in);
            for (String key : properties.stringPropertyNames()) {
                String[] parts = key.split("\\.", 4);
                String value = properties.getProperty(key);

                if (parts.length < 3 || !parts[0].equals("assignment"))
                    throw new IOException("Not an assignment: " + key);
                Assignment assignment = assignments.computeIfAbsent(parts[1], Assignment::new);
                if (parts[2].equals("device"))
                    assignment.device = value;
                else if (parts[2].equals("expires"))
                    assignment.expires = LocalDate.parse(value);
                else if (parts[2].equals("entitlement") && parts.length == 4)
                    assignment.getEntitlements().add(new Entitlement(parts[3], value));
                else
                    throw new IOException("Not an assignment: " + key);
            }
            if (assignments.isEmpty())
                throw new IOException("The file holds no assignment");
            for (Assignment assignment : assignments.values())
                evaluations.add(new LicenseEvaluation(assignment, devices));
        } catch (IOException | RuntimeException e) {
            evaluations.clear();
            error = e.getMessage();
        }
    }

    public File getPath() {
        return path;
    }

    public boolean isLoaded() {
        return error == null;
    }

    public String getError() {
        return error;
    }

    public List<LicenseEvaluation> getEvaluations() {
        return evaluations;
    }
}
