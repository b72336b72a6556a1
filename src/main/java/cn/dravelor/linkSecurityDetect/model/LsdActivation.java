/*
 * Declares LsdActivation, a custom resource kept by the host's extension store under group
 * linkdetect.dravelor.cn, version v1alpha1, whose spec pairs an app name with a licence name.
 * Lombok generates the accessors, and equals and hashCode include the inherited metadata.
 */
package cn.dravelor.linkSecurityDetect.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * An activation of an app, indexed by spec.appName and spec.licenseName in
 * LinkSecurityDetectPlugin.start.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "linkdetect.dravelor.cn", version = "v1alpha1", kind = "LsdActivation",
    plural = "lsdactivations", singular = "lsdactivation")
public class LsdActivation extends AbstractExtension {
    private Spec spec;

    @Data
    public static class Spec {
        private String appName;
        private String licenseName;
    }
}
