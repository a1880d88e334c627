package com.ca.codesv.protocols.transaction;

import com.ca.codesv.sdk.annotation.CloudVirtualService;
import com.ca.codesv.sdk.annotation.TransactionClassRepository;
import com.ca.codesv.sdk.annotation.TransactionCloudRepository;
import com.ca.codesv.sdk.annotation.TransactionRepository;
import com.ca.codesv.sdk.annotation.VirtualServiceRepository;

import java.lang.annotation.Annotation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builder object which creates TxnRepoStore object (singleton) and reconfigures it anew for the given test target
 * So for each test target, separate configuration instance will be initialized
 */
public class TxnRepoStoreBuilder {

    private static final Logger logger = LoggerFactory.getLogger(TxnRepoStoreBuilder.class);

    private boolean enableExport;
    private boolean enableUpload;
    private String virtualServiceToUpload;
    private String exportDir;
    private String projectToUpload;

    /**
     * Resets the shared store and fills it from this builder. Order matters: clear runs first
     * because it wipes both repositories and flags. With a null test instance no class name is
     * set, so isEnableExport and isEnableUpload report false.
     */
    public TxnRepoStore build(Object testInstance) {
        TxnRepoStore store = TxnRepoStore.getInstance();
        store.clear();
        if (testInstance != null) {
            findTransactionRepositories(testInstance, store);
            // Only the simple name is stored, and checkClassNotChanged matches it against stack
            // frame class names by substring.
            store.setTestClassName(testInstance.getClass().getSimpleName());
        }
        //Set values for store
        store.setEnableExport(this.enableExport);
        store.setEnableUpload(this.enableUpload);
        // These values always overwrite the store, even when null.
        store.setVirtualServiceToUpload(this.virtualServiceToUpload);
        store.setProjectToUpload(this.projectToUpload);
        store.setExportDir(this.exportDir);
        // The test class's CloudVirtualService annotation names the service unless uploadRrPairsTo
        // gave one.
        if (testInstance != null && this.virtualServiceToUpload == null) {
            findNameOfCloudVirtualService(testInstance, store);
        }
        return store;
    }

    /**
     * Enable to export recorded transactions to the JSON format.
     * Files will be stored in user-dir/out folder.
     *
     * @return TxnRepoStoreBuilder object.
     */
    public TxnRepoStoreBuilder enableExport() {
        logger.info("Enabling dsl export");
        this.enableExport = true;
        return this;
    }

    /**
     * Enable to export recorded transactions to the JSON format.
     * Files will be stored in supplied path
     *
     * @param exportDir Directory path where transactions will be stored
     * @return TxnRepoStoreBuilder object.
     */
    public TxnRepoStoreBuilder enableExport(String exportDir) {
        logger.info("Enabling dsl export");
        this.enableExport = true;
        this.exportDir = exportDir;
        return this;
    }

    /**
     * Disable to export recorded transactions to the JSON format.
     * Export is disabled by default.
     *
     * @return TxnRepoStoreBuilder object.
     */
    public TxnRepoStoreBuilder disableExport() {
        logger.info("Disabling dsl export");
        this.enableExport = false;
        return this;
    }

    /**
     * Enable to upload recorded transaction.
     *
     * @return TxnRepoStoreBuilder object.
     */
    public TxnRepoStoreBuilder uploadRrPairsTo(String repository, String virtualService) {
        this.projectToUpload = repository;
        this.virtualServiceToUpload = virtualService;
        // Both names are copied into the store only when build runs.
        this.enableUpload = true;
        return this;
    }

    private static void findNameOfCloudVirtualService(Object testInstance, TxnRepoStore store) {
        if (testInstance.getClass().isAnnotationPresent(CloudVirtualService.class)) {
            CloudVirtualService cloudVirtualService = testInstance.getClass()
                    .getAnnotation(CloudVirtualService.class);
            store.setCloudVsName(cloudVirtualService.value());
        }
    }

    /**
     * Examines if test class is configured to use transaction repository.
     * Finds the annotations @{@link TransactionClassRepository} and @{@link TransactionCloudRepository}
     * and registers the corresponding transaction repositories
     */
    private static void findTransactionRepositories(Object testInstance, TxnRepoStore store) {
        if (testInstance != null) {
            for (Annotation annotation : testInstance.getClass().getDeclaredAnnotations()) {
                // Only annotations that are themselves annotated with TransactionRepository count,
                // and that meta-annotation's type decides how the class is read.
                if (annotation.annotationType().isAnnotationPresent(TransactionRepository.class)) {

                    TransactionRepository.RepositoryType repositoryType = annotation.annotationType()
                            .getAnnotation(TransactionRepository.class).repositoryType();

                    switch (repositoryType) {
                        // This case reads TransactionCloudRepository from the test class, so that
                        // annotation must be present whenever the REMOTE type is declared.
                        case REMOTE:
                            //Cloud repository
                            String[] projects = testInstance.getClass()
                                    .getAnnotation(TransactionCloudRepository.class).projectNames();
                            String uri = testInstance.getClass().getAnnotation(TransactionCloudRepository.class).uri();
                            String username = testInstance.getClass().getAnnotation(TransactionCloudRepository.class).username();
                            String pwd = testInstance.getClass().getAnnotation(TransactionCloudRepository.class).password();
                            // One repository is created per project name, all sharing the same uri
                            // and credentials.
                            for (String projectName : projects) {
                                store.getProjects().add(new CloudTxnRepository(projectName, uri, username, pwd));
                            }
                            break;
                        case CLASS:
                            //Class repository
                            Class[] classRepos = testInstance.getClass()
                                    .getAnnotation(TransactionClassRepository.class).repoClasses();

                            logger.debug("Adding class repositories");
                            for (Class clazz : classRepos) {
                                logger.trace("Adding class repo {}", clazz.getName());
                                // Stays null without VirtualServiceRepository. The base class then
                                // stores an empty name, which only an empty requested name
                                // matches.
                                String virtualServiceName = null;
                                if (clazz.isAnnotationPresent(VirtualServiceRepository.class)) {
                                    VirtualServiceRepository serviceRepository = (VirtualServiceRepository) clazz.getAnnotation(VirtualServiceRepository.class);
                                    virtualServiceName = serviceRepository.virtualServiceName();
                                }

                                // Only the class name is kept, and the class is loaded again with
                                // Class.forName at lookup time.
                                store.getProjects().add(new ClassTxnRepository(clazz.getName(), virtualServiceName));
                            }
                            break;
                        default:
                            throw new IllegalArgumentException("Repository type " + repositoryType + " is not supported");

                    }
                }
            }
        }
    }

}
