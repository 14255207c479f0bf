package ixvarex.alert.server.impl;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurationElement;

import ixvarex.alert.decl.AlertRepository;
import ixvarex.alert.server.decl.AlertRepositoryService;

/**
 * The alert repository as a service: loads its rules, actions, variables and functions from the repository
 * file on the class path named by the configuration attribute "repository", and saves them back there.
 */
public class AlertRepositoryServiceImpl extends AlertRepository implements AlertRepositoryService
{
    /** Repository file used when the configuration names none. */
    public static final String DEFAULT_REPOSITORY = "config/alert_repository.xml";

    private String repositoryFilename = DEFAULT_REPOSITORY;

    @Override
    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception
    {
        repositoryFilename = configurationElement.getAttribute("repository", DEFAULT_REPOSITORY);
        reload();
    }

    @Override
    public void reload() throws EpiBaseException
    {
        loadConfiguration(repositoryFilename);
    }

    @Override
    public void saveAll() throws EpiBaseException
    {
        serialize(repositoryFilename);
    }

    @Override
    public void releaseService()
    {
        // the repository holds no resources
    }
}
