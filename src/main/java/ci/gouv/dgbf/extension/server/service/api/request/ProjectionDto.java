package ci.gouv.dgbf.extension.server.service.api.request;

/**
 * Projection demandée (champs à obtenir).
 */
public class ProjectionDto {
}
