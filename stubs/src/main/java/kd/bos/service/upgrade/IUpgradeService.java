// Stand-in for the host platform API (kd.bos), written from the project's calls.
package kd.bos.service.upgrade;

/**
 * An upgrade service: the upgrader calls it before and after running a version's SQL file. A
 * service implements the step it needs; the other step has nothing to do and succeeds.
 */
public interface IUpgradeService {
    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }

    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }
}
