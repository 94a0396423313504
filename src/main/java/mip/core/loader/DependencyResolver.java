/*
 * Checks that every addon's declared dependencies are present with matching versions, then orders
 * the addons so each comes after its required dependencies. Ordering uses a depth-first search
 * whose visited, visiting and sorted collections are created anew for each resolve call and passed
 * down the recursion. Any problem is reported as a DependencyException.
 */
package mip.core.loader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mip.core.addon.AddonDependency;
import mip.core.addon.AddonInfo;
import mip.core.logging.MIPLogger;

/**
 * 의존성 해결 시스템
 * 
 * 애드온 간 의존성을 검증하고 로드 순서를 결정합니다.
 */
public final class DependencyResolver {

    private final MIPLogger logger;

    public DependencyResolver(MIPLogger logger) {
        this.logger = logger;
    }

    /**
     * 애드온을 의존성 순서에 따라 정렬합니다.
     * 
     * @param addons 로드할 애드온 목록
     * @return 정렬된 애드온 목록
     * @throws DependencyException 의존성 오류 시
     */
    public List<AddonInfo> resolve(List<AddonInfo> addons) throws DependencyException {
        // If two addons share a name, the later one in the list replaces the earlier here.
        Map<String, AddonInfo> addonMap = new HashMap<>();
        for (AddonInfo addon : addons) {
            addonMap.put(addon.getName(), addon);
        }

        // 1. 의존성 검증
        for (AddonInfo addon : addons) {
            // All addons are validated before any sorting, so a missing dependency is reported
            // even when a cycle also exists.
            validateDependencies(addon, addonMap);
        }

        // 2. 위상 정렬 (Topological Sort)
        List<AddonInfo> sorted = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        Set<String> visiting = new HashSet<>();

        // Addons with no ordering constraint between them keep their relative input order in the
        // result.
        for (AddonInfo addon : addons) {
            if (!visited.contains(addon.getName())) {
                visit(addon, addonMap, visited, visiting, sorted);
            }
        }

        return sorted;
    }

    private void validateDependencies(AddonInfo addon, Map<String, AddonInfo> allAddons)
            throws DependencyException {
        for (AddonDependency dep : addon.getDependencies()) {
            AddonInfo depAddon = allAddons.get(dep.getAddonName());

            if (depAddon == null) {
                if (dep.isRequired()) {
                    throw new DependencyException(
                            "Addon " + addon.getName() + " requires " + dep.getAddonName() + " but it's not loaded");
                } else {
                    logger.warn("Addon " + addon.getName() + " has optional dependency " + dep.getAddonName()
                            + " which is not loaded");
                }
            } else if (!dep.isSatisfiedBy(depAddon.getVersion())) {
                throw new DependencyException(
                        "Addon " + addon.getName() + " requires " + dep.getAddonName()
                                + " version " + dep.getRequiredVersion()
                                + " but found " + depAddon.getVersion());
            }
        }
    }

    /**
     * visiting holds the names on the current search path. With A requiring B and B requiring A,
     * visit(A) marks A, recurses into B, and B's dependency leads to visit(A) while A is still in
     * visiting, which throws for A.
     */
    private void visit(AddonInfo addon, Map<String, AddonInfo> allAddons,
            Set<String> visited, Set<String> visiting,
            List<AddonInfo> sorted) throws DependencyException {
        if (visiting.contains(addon.getName())) {
            throw new DependencyException("Circular dependency detected: " + addon.getName());
        }

        if (visited.contains(addon.getName())) {
            return;
        }

        visiting.add(addon.getName());

        // 필수 의존성을 먼저 방문
        for (AddonDependency dep : addon.getDependencies()) {
            // Only required dependencies affect order; a soft dependency may end up after the
            // addon that names it, and cycles through soft dependencies are not detected.
            if (dep.isRequired()) {
                AddonInfo depAddon = allAddons.get(dep.getAddonName());
                if (depAddon != null && !visited.contains(depAddon.getName())) {
                    visit(depAddon, allAddons, visited, visiting, sorted);
                }
            }
        }

        visiting.remove(addon.getName());
        visited.add(addon.getName());
        // An addon is appended only after all its required dependencies, so sorted is in a valid
        // load order.
        sorted.add(addon);
    }

    /**
     * 의존성 예외
     */
    public static class DependencyException extends Exception {
        public DependencyException(String message) {
            super(message);
        }
    }
}
